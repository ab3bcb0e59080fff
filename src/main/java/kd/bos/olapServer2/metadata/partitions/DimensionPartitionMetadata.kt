/*
 * Maps a cell's keys to a partition number by reading a run of consecutive partition dimensions as
 * digits of a mixed-radix number, and lists the member combinations of those dimensions as
 * partition items. The companion create checks the dimensions, computes each digit's weight and
 * picks a match function for one, two, three or more dimensions. That function is held in getFun
 * and used by match. equalsMetadata compares only the dimensions, not getFun.
 */
package kd.bos.olapServer2.metadata.partitions

import java.math.BigInteger

import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.tools.Res

class DimensionPartitionMetadata<T : IPartitionFunction>(xId: Int,
                                                         val partitionDims: Array<Dimension>,
                                                         private val getFun: T) : AbstractMetadata(xId), ICubePartitionMetadata {

    override fun createPartitionItems(): Iterable<IPartitionItem> {
        val item = IntArray(this.partitionDims.size) { -1 }
        val itemBuilder = IntArraySequenceBuilder(item)
        for (i in this.partitionDims.indices) {
            // The range is inclusive: a dimension with nextUnusedPosition 3 supplies positions 0,
            // 1 and 2.
            itemBuilder.setRangeValue(i, 0, this.partitionDims[i].members.nextUnusedPosition - 1)
        }
        val itemItr = itemBuilder.build()
        val result = arrayListOf<IPartitionItem>()
        var position = 0
        while (itemItr.next()) {
            val members = Array(this.partitionDims.size) { this.partitionDims[it].members[item[it]] }
            // Items are numbered from 0 in the order the builder enumerates the combinations.
            result.add(MemberPartitionItem(position, members))
            position++
        }

        return result
    }

    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        return this.getFun.match(keys, context)
    }

    override fun equalsMetadata(other: ICubePartitionMetadata): Boolean {
        // Two instances are equal when their dimensions match one by one on position, name and
        // nextUnusedPosition.
        return (other is DimensionPartitionMetadata<*>)
                && other.partitionDims.size == this.partitionDims.size
                && (0..this.partitionDims.lastIndex).all { dimPos ->
                    val thisDim = this.partitionDims[dimPos]
                    val otherDim = other.partitionDims[dimPos]
                    return@all thisDim.position == otherDim.position
                            && thisDim.name == otherDim.name
                            && thisDim.members.nextUnusedPosition == otherDim.members.nextUnusedPosition
                }
    }

    /**
     * With one dimension, the member position itself is the partition number.
     */
    private class SinglePartitionMetadata(private val startDimensionPos: Int)
        : IPartitionFunction {

        override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
            return keys[startDimensionPos]
        }
    }

    private class TwoPartitionMetadata(dimGroupBasePos: IntArray, private val startDimensionPos: Int)
        : IPartitionFunction {

        private val firstGroupBase = dimGroupBasePos[0]

        override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
            // Example: if the second dimension has 4 members, firstGroupBase is 4, and keys 2 and
            // 3 give 2 * 4 + 3 = 11.
            return firstGroupBase * keys[startDimensionPos] + keys[startDimensionPos + 1]
        }
    }

    private class ThreePartitionMetadata(dimGroupBasePos: IntArray, private val startDimensionPos: Int)
        : IPartitionFunction {

        private val firstGroupBase = dimGroupBasePos[0]

        private val secondGroupBase = dimGroupBasePos[1]

        override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
            // Example: member counts 2, 3 and 4 give bases 12 and 4, so keys (1, 2, 3) give 12 + 8
            // + 3 = 23.
            return firstGroupBase * keys[startDimensionPos] + secondGroupBase * keys[startDimensionPos + 1] + keys[startDimensionPos + 2]
        }
    }

    private class MultiplePartitionMetadata(private val dimGroupBasePos: IntArray, private val startDimensionPos: Int)
        : IPartitionFunction {

        override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
            var resultPos = 0
            for (i in dimGroupBasePos.indices) {
                resultPos += this.dimGroupBasePos[i] * keys[i + this.startDimensionPos]
            }
            // The last dimension has weight 1 and sits just past the weighted ones, at
            // startDimensionPos plus the number of bases.
            resultPos += keys[startDimensionPos + this.dimGroupBasePos.size]
            return resultPos
        }
    }

    companion object {

        fun create(xId: Int, partitionDims: Array<Dimension>): ICubePartitionMetadata {
            // An empty array fails here with IllegalArgumentException.
            require(partitionDims.isNotEmpty())
            val dimGroupBasePos = createDimGroupBasePosArray(partitionDims)
            val startDimensionPos = partitionDims[0].position
            return when (partitionDims.size) {
                1 -> DimensionPartitionMetadata(xId, partitionDims, SinglePartitionMetadata(startDimensionPos))
                2 -> DimensionPartitionMetadata(xId, partitionDims, TwoPartitionMetadata(dimGroupBasePos, startDimensionPos))
                3 -> DimensionPartitionMetadata(xId, partitionDims, ThreePartitionMetadata(dimGroupBasePos, startDimensionPos))
                else -> DimensionPartitionMetadata(xId, partitionDims, MultiplePartitionMetadata(dimGroupBasePos, startDimensionPos))
            }
        }

        // The partition dimensions must occupy consecutive positions; each entry of the result is the
        // product of the member counts of all following dimensions.
        private fun createDimGroupBasePosArray(partitionDims: Array<Dimension>): IntArray {
            val startDimensionPos = partitionDims[0].position
            val dimsMemberCount = IntArray(partitionDims.size)
            // BigInteger keeps the product exact, so large member counts cannot overflow before
            // the limit check.
            var partitionCount = BigInteger.valueOf(1L)
            for (i in partitionDims.indices) {
                val currentDim = partitionDims[i]
                // This branch catches a dimension at the same position as the slot before it, such
                // as a repeated dimension, and reports it with a resource message. Any other gap
                // or disorder fails the require below.
                if (startDimensionPos + i - 1 == currentDim.position) {
                    throw Res.getRuntimeException(Res.MetadataBuilderCollectionException_2, "partition.dimensions", currentDim.name)
                } else {
                    require(startDimensionPos + i == currentDim.position)
                }
                val memberCount = currentDim.members.nextUnusedPosition
                // Each dimension needs at least one member slot, or the product would be zero.
                require(memberCount > 0)
                partitionCount = partitionCount.multiply(BigInteger.valueOf(memberCount.toLong()))
                dimsMemberCount[i] = memberCount
            }
            // 8388608 is the exclusive upper bound on the number of partitions
            if (partitionCount > BigInteger.ZERO && partitionCount < BigInteger.valueOf(8388608L)) {
                // Example: counts [2, 3, 4] give [12, 4]. One entry fewer than the dimensions, so
                // a single dimension gets an empty array.
                return IntArray(partitionDims.size - 1) { calcProductSum(dimsMemberCount, it + 1) }
            } else {
                throw Res.getNotSupportedException(Res.CubeException_1, partitionCount, 8388608)
            }
        }

        private fun calcProductSum(sourceArray: IntArray, startPos: Int): Int {
            var result = sourceArray[startPos]
            for (i in startPos + 1 until sourceArray.size) {
                // Int arithmetic holds here because the full product was already checked to be
                // below 8388608.
                result *= sourceArray[i]
            }
            return result
        }
    }
}
