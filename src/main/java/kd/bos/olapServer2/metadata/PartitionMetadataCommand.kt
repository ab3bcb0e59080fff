/*
 * Applies a partition command to one cube after checking the owner name. Create and alter set the
 * partition dimensions and drop removes them, each through a PartitionRebuilder closed by use.
 * Repair edits the cube builder in a writer context, saves it, then signals the update. Any other
 * action throws.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.events.RepairPartitionEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Partitions the cube by dimensions (create/alter, property "dimensions": names separated by ","),
 * removes the partitioning (drop) or repairs it. The rows are redistributed by a global rebuild.
 */
class PartitionMetadataCommand(
    private val metaCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    fun execute(): CellSet? {
        require(metaCmdInfo.metadataType == MetadataTypes.Partition)
        StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metaCmdInfo.ownerUniqueName, MetadataTypes.Partition)
        when (metaCmdInfo.action) {
            CommandTypes.create, CommandTypes.alter -> {
                // A missing property reads as "", and blank parts are dropped, so " Year, ,Org"
                // gives [Year, Org].
                val names = (metaCmdInfo.properties["dimensions"] ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
                require(names.isNotEmpty())
                // Each name goes through the cube's dimension lookup, and the name of the
                // dimension it finds is kept.
                val dimensions = names.map { cubeWorkspace.metadata.dimensions[it].name }.toTypedArray()
                PartitionRebuilder(dimensions).use { it.rebuild() }
            }
            // A null array makes reBuildMetadata clear the partition.
            CommandTypes.drop -> PartitionRebuilder(null).use { it.rebuild() }
            CommandTypes.repair -> {
                // The repair event is raised with the builder before repair runs, and save comes
                // after repair inside the same context.
                cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->
                    cubeWorkspace.metadataStorage.invokeEvent(RepairPartitionEvent(cubeWorkspace, ctx.cubeBuilder))
                    ctx.cubeBuilder.repair()
                    ctx.save()
                }
                // Runs only after the context has saved and closed.
                cubeWorkspace.onMetadataUpdated()
            }
            else -> throw Res.getRuntimeException(Res.CommonException_7, metaCmdInfo.action)
        }
        return null
    }

    /**
     * Sets the partition, whose dimensions then move behind the others.
     */
    private inner class PartitionRebuilder(private val dimensions: Array<String>?) : CubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace) {
        override fun reBuildMetadata(builder: CubeBuilder) {
            // Clearing skips resetPosition, so the dimensions keep their current positions.
            if (dimensions == null) {
                builder.partition = null
                return
            }
            builder.partition = DimensionPartitionBuilder().also { it.dimensions = dimensions }
            // For example, dimensions A, B, C and D at positions 0 to 3 with partition [B] end up
            // as A 0, C 1, D 2 and B 3.
            builder.dimensions.resetPosition(builder.partition)
        }
    }
}
