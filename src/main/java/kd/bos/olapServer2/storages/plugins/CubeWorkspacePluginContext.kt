package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * What a cube plugin sees of its cube; also the sender of the cube's events.
 */
class CubeWorkspacePluginContext(val cubeWorkspace: CubeWorkspace) {
    val inputRowWriterCreating: CubeWorkspaceEvent<InputRowWriterCreatingEventArgs>
        get() = cubeWorkspace.inputRowWriterCreating
}
