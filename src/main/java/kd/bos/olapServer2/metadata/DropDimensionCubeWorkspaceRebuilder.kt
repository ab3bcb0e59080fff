/*
 * Rebuilds a cube workspace after removing one dimension, adjusting the metadata and the way
 * stored rows merge. The metadata step removes the dimension by name and strips it from a
 * dimension partition, dropping the partition when no partition dimension remains. It then removes
 * the dimension from the agg-shield rules and resets dimension positions against the resulting
 * partition. For updates, the strategy combines the current and new measure values slot by slot
 * into a fresh collection.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.StaticMeasureValueCollection

class DropDimensionCubeWorkspaceRebuilder(
    olapWorkspace: OlapWorkspace,
    source: CubeWorkspace,
    private val dropDimension: Dimension,
    private val isPartitionDimension: Boolean
) : CubeWorkspaceRebuilder(olapWorkspace, source) {

    override fun reBuildMetadata(builder: CubeBuilder) {
        builder.dimensions.remove(dropDimension.name)
        if (this.isPartitionDimension) {
            // A dropped partition dimension is supported only under a DimensionPartitionBuilder,
            // and any other partition kind throws NotSupportedException.
            val partitionBuilder = builder.partition as? DimensionPartitionBuilder ?: throw NotSupportedException()
            val newPartitionDimensions = partitionBuilder.dimensions.filter { x -> x != dropDimension.name }.toTypedArray()
            if (newPartitionDimensions.isEmpty()) {
                builder.partition = null
            } else {
                partitionBuilder.dimensions = newPartitionDimensions
            }
        }

        DimensionMetadataCommand.removeDimensionInAggShieldBuilder(builder.aggShieldRules, dropDimension.name)
        // This runs last so positions account for both the removed dimension and the final
        // partition, which may now be null.
        builder.dimensions.resetPosition(builder.partition)
    }

    override fun createAddOrUpdateStrategy(): IAddOrUpdateStrategy<IMeasureValues> {
        return object : IAddOrUpdateStrategy<IMeasureValues> {
            override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues, rowIndex: Long): IMeasureValues {
                // The loop runs over the current value's count, so newValue must hold at least
                // that many measures, and each slot gets DragonEngine.add of the pair.
                val count = current.count
                val result = StaticMeasureValueCollection(count)
                for (index in 0 until count) {
                    DragonEngine.add(current[index], newValue[index]).let {
                        result[index] = it
                    }
                }
                return result
            }

            override val supportModifiedValue: Boolean
                get() = true
        }
    }
}
