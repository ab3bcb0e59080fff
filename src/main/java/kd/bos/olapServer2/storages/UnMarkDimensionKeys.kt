/*
 * Builds a full-cube dimension key from a shorter base key plus a partition item's mark members.
 * The leading positions copy the base key, and the remaining positions take the mark members'
 * positions.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.IPartitionItem

class UnMarkDimensionKeys(cube: Cube, partitionItem: IPartitionItem, baseKeys: IDimensionKeys) : DimensionKeysBase(cube) {
    /**
     * Positions past the base key start at -1 until init fills them. With 5 dimensions and a 3-key
     * base, this gives [k0, k1, k2, -1, -1].
     */
    private val _keys: IntArray =
            cube.dimensions.let { dims ->
                IntArray(dims.count) { i -> if (i < baseKeys.count) baseKeys[i] else -1 }
            }

    init {
        // the dimensions after the base keys are filled from the partition's mark members
        val markDimensionsAndMembers = partitionItem.markDimensionsAndMembers
        // There must be exactly one mark member for each dimension not covered by the base key,
        // and each must sit at or past the base key's length.
        require(markDimensionsAndMembers.size == cube.dimensions.count - baseKeys.count)
        markDimensionsAndMembers.forEach { (d, m) ->
            require(d.position >= baseKeys.count)
            _keys[d.position] = m!!.position
        }
    }

    override operator fun get(index: Int): Int {
        return _keys[index]
    }

    /**
     * Returns the internal array itself, so writes through it change this key.
     */
    override val array: IntArray get() = _keys
}
