package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.events.DropDimensionEvent

/**
 * Drops a dimension of a cube without rows: the key files of every unit start over in the new
 * layout.
 */
class DropDimensionCore(private val event: DropDimensionEvent) : () -> Unit {
    override fun invoke() {
        val cubeWorkspace = event.cubeWorkspace
        require(cubeWorkspace.rowCount == 0L)
        for (ws in cubeWorkspace.partitionWorkspaces) ws.inputRowList.resetKeyLayout()
    }
}
