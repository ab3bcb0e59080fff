package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * Raised before repaired metadata is saved, so storages can reconcile the partitions with it.
 */
@Suppress("MemberVisibilityCanBePrivate")
class RepairPartitionEvent(val cubeWorkspace: CubeWorkspace, val cubeBuilder: CubeBuilder) : MetadataEvent()
