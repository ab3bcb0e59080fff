/*
 * Splits a root cube into sub-cubes, one per partition item, and links base partitions to their
 * data-source cache partitions. The init block builds the item collection, optionally doubled so
 * that each base item has a cache twin. It then fills _baseToCache and _subCube, which the lookup
 * methods read by item id.
 */
package kd.bos.olapServer2.metadata.partitions

import java.util.BitSet
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DimensionCollection

class PartitionCubeCollection(private val rootCube: Cube, partition: ICubePartitionMetadata) {
    /**
     * Holds one entry per item id: the id of that item's cache partition, Int.MAX_VALUE for a base
     * item without one, or -1 for an item that is itself a cache partition.
     */
    private val _baseToCache: IntArray
    private val _subCube: Array<Cube>
    private val enabledDS: Boolean
        get() = run {
            val value = rootCube.properties["enabledDS"]
            if (value == "")
                false
            else
                value.toBoolean()
        }
    val requireDS: Boolean
        get() = false
    val partitionItems: IPartitionItemCollection
    val basePartitionItems: List<IPartitionItem> get() = partitionItems.filter { _baseToCache[it.id] >= 0 }.toList()

    private fun realDimension(key: BitSet, rootCube: Cube): DimensionCollection {
        // The marked positions must form one run that reaches the last dimension. For example, 5
        // dimensions marked at 3 and 4 keep dimensions 0 to 2, and when nothing is marked all
        // dimensions are kept.
        var firstMark = key.nextSetBit(0)
        val realDimensionCount: Int
        if (firstMark >= 0) {
            require(key.nextClearBit(firstMark) == rootCube.dimensions.count)
            realDimensionCount = firstMark
        } else {
            realDimensionCount = rootCube.dimensions.count
        }
        return DimensionCollection(Array(realDimensionCount) { rootCube.dimensions[it] }, rootCube.name)
    }

    init {
        // Sub-cubes are built with SubCubePartitionMetadata, so that metadata cannot seed another
        // collection.
        require(partition != SubCubePartitionMetadata)
        if (partition == EmptyCubePartitionMetadata) {
            if (requireDS) {
                partitionItems = PartitionItemCollection.create(CombinedCubePartitionMetadata(
                        BaseAndCachePartitionMetadata) { null })
                require(partitionItems.size == 2)
                _subCube = arrayOf(rootCube, rootCube)
                // Only item 0 is a base partition, and its cache partition is item 1.
                _baseToCache = intArrayOf(1, -1)
            } else {
                partitionItems = EmptyPartitionItemCollection
                _subCube = emptyArray()
                _baseToCache = emptyIntArray
            }
        } else {
            if (requireDS) {
                partitionItems = PartitionItemCollection.create(CombinedCubePartitionMetadata(
                        BaseAndCachePartitionMetadata) {
                    CombinedCubePartitionMetadata(partition) { null }
                })
                val partitionSize = partitionItems.size
                require(partitionSize % 2 == 0)
                val basePartitionCount = partitionSize / 2
                // The first half are base items pointing at the second half, so 6 items give
                // [3,4,5,-1,-1,-1].
                _baseToCache = IntArray(partitionSize) { if (it < basePartitionCount) it + basePartitionCount else -1 }
            } else {
                partitionItems = PartitionItemCollection.create(partition)
                // Every item counts as a base partition, with no cache partition.
                _baseToCache = IntArray(partitionItems.size) { Int.MAX_VALUE }
            }

            val subCube = ArrayList<Cube>(partitionItems.size)
            val cubeMap = HashMap<BitSet, Cube>(partitionItems.size)
            for (item in partitionItems) {
                val key = BitSet().also { bs ->
                    item.markDimensionsAndMembers.forEach { bs.set(it.first.position) }
                }
                // Items with the same marked positions reuse one Cube, so subCube still gets
                // exactly one entry per item, in iteration order.
                val existCube = cubeMap[key]
                if (existCube != null) {
                    subCube.add(existCube)
                    continue
                }

                val newCube = Cube(rootCube.xId, rootCube.name, realDimension(key, rootCube),
                        rootCube.measures, rootCube.properties, SubCubePartitionMetadata,
                        rootCube.aggRules, rootCube.validDataRules, rootCube.cubeDataScopes)
                cubeMap[key] = newCube
                subCube.add(newCube)
            }
            _subCube = subCube.toTypedArray()
        }
    }


    fun getDSCachePartition(basePartitionItem: IPartitionItem): IPartitionItem {
        val dsCachePartitionId = _baseToCache[basePartitionItem.id]
        // Passing a cache item, whose entry is -1, fails here.
        require(dsCachePartitionId >= 0)
        return if (dsCachePartitionId == Int.MAX_VALUE)
            EmptyPartitionItem
        else
            partitionItems[dsCachePartitionId]
    }

    fun isBasePartition(partitionItem: IPartitionItem) = _baseToCache[partitionItem.id] >= 0


    fun getPartitionCubeMetadata(partitionItem: IPartitionItem) = _subCube[partitionItem.id]
}
