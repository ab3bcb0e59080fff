/*
 * Gives workspace-level plugins access to the OLAP workspace they belong to.
 */
package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.storages.OlapWorkspace

class OlapWorkspacePluginContext(val olapWorkspace: OlapWorkspace)
