/*
 * Dispatches alter, repair and drop commands for a cube. Alter and repair edit the cube builder
 * inside a writer context and then notify the cube workspace, drop goes through the OLAP workspace
 * by the cube's name, and any other action throws.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.events.RepairPartitionEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class CubeMetadataCommand(
    private val metaCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    fun execute(): CellSet? {
        require(metaCmdInfo.metadataType == MetadataTypes.Cube)
        when (metaCmdInfo.action) {
            CommandTypes.alter -> alterCube()
            CommandTypes.repair -> repairCube()
            CommandTypes.drop -> olapWorkspace.dropCubeWorkspace(cubeWorkspace.metadata.name)
            else -> throw Res.getRuntimeException(Res.CommonException_7, metaCmdInfo.action)
        }
        return null
    }

    /**
     * The command's properties replace the cube properties of the same name; the others stay.
     */
    private fun alterCube() {
        cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->
            val properties = ctx.cubeBuilder.properties
            val changes = metaCmdInfo.properties.entries.associate { it.key to it.value }
            // Removing first and then loading a collection of only the changes replaces each named
            // property, e.g. changing format leaves color as it was.
            changes.keys.forEach { if (properties.contains(it)) properties.remove(it) }
            properties.from(PropertyValueCollection(changes))
            ctx.save()
        }
        cubeWorkspace.onMetadataUpdated()
    }

    private fun repairCube() {
        cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->
            val cubeBuilder = ctx.cubeBuilder
            // The repair event is raised after the builder is repaired and before save, so its
            // listeners get the repaired builder.
            cubeBuilder.repair()
            cubeWorkspace.metadataStorage.invokeEvent(RepairPartitionEvent(cubeWorkspace, cubeBuilder))
            ctx.save()
        }
        cubeWorkspace.onMetadataUpdated()
    }
}
