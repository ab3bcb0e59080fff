package kd.bos.olapServer2.storages

import java.io.File

import kd.bos.olapServer2.metadata.events.AlterMeasureEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent

/**
 * Binds the storage hooks of metadata events: the cube-level ones once per event, and the
 * per-unit ones for each storage unit.
 */
object CubeWorkspaceMetadataStorage {
    fun invokeEvent(ws: AbstractCubeWorkspace, event: MetadataEvent) {
        bindCube(event)
        bind(ws, event)
        event.execute()
    }

    fun bindCube(event: MetadataEvent) {
        CommonCubeMetadataStorage.bind(event)
        if (event is AlterMeasureEvent) {
            event.core {
                val cubeWorkspace = event.cubeWorkspace
                cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->
                    for (measure in event.measures) ctx.cubeBuilder.measures.get(measure.name).dataType = event.newDataType
                    ctx.save()
                }
                cubeWorkspace.onMetadataUpdated()
            }
        }
    }

    /**
     * A dropped member is referenced when a row of the unit uses it; a unit whose partition
     * stands on a dropped member is marked for deletion.
     */
    fun bind(ws: AbstractCubeWorkspace, event: MetadataEvent) {
        if (event !is DropMemberEvent) return
        event.before {
            if (ws is PartitionCubeWorkspace && event.isPartitionDimension) {
                val dropped = event.dropMembers.map { it.position }.toHashSet()
                val marked = ws.partitionItem.markDimensionsAndMembers.any { (d, m) -> d.position == event.dimension.position && m?.position in dropped }
                if (marked) {
                    if (ws.rowCount > 0) event.hasReference = true
                    event.addDeleteDir(File(ws.path))
                }
            } else if (ws.rowCount > 0) {
                val bitmap = ws.dataStorage.createQueryBitmap(event.dimension, event.dropMembers, ws.resourcePool.splitCount, ws.rowCount)
                if (!bitmap.afterValueIsZero(0)) event.hasReference = true
            }
        }
    }
}
