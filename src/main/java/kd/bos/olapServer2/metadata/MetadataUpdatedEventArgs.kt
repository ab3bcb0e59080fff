package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataSources.MetadataCommandInfo

/**
 * Arguments of CubeWorkspace.metadataUpdated; version is the transaction version, or -1.
 */
class MetadataUpdatedEventArgs(val version: Long, val commandInfo: MetadataCommandInfo)
