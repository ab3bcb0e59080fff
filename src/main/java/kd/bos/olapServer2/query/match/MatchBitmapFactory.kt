/*
 * Turns a query filter into a tree of bitmap nodes, where each bit is one combination of member
 * positions across a fixed list of dimensions. Each combination is packed into one int using
 * mixed-radix strides computed once at construction. createMatchBitmap walks the filter
 * recursively: it enumerates the combinations allowed by each dimension filter and joins child
 * bitmaps with and/or. setKey turns a bit index back into per-dimension positions. The enumeration
 * reuses one position array and one sequence builder, so calls on one instance share that scratch
 * state.
 */
package kd.bos.olapServer2.query.match

import java.util.BitSet
import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.collections.objectModel.ImmutableArray
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter

class MatchBitmapFactory(dimensions: IImmutableCollection<out Dimension>) {
    private val dimensions: IImmutableCollection<out Dimension>
    /**
     * Indexed by Dimension.position, this holds the dimension's index in the list, or -1 when no
     * listed dimension has that position.
     */
    private val dimensionMap: IntArray
    /**
     * Stride for each list index: the product of nextUnusedPosition of all later dimensions, so
     * the last dimension's stride is 1.
     */
    private val assistArray: IntArray
    /**
     * Number of combinations, the product of every dimension's nextUnusedPosition; bitmaps are
     * sized by it.
     */
    val size: Int

    private val positionArray // 只需要有需要遍历的即可
            : IntArray
    private val positionBuilder: IntArraySequenceBuilder

    constructor(dimensions: Array<Dimension>) : this(ImmutableArray(dimensions)) {}

    init {
        this.dimensions = dimensions
        dimensionMap = IntArray(maxPosition())
        for (i in dimensionMap.indices) {
            dimensionMap[i] = -1
        }
        assistArray = IntArray(this.dimensions.count)
        // init fills dimensionMap and assistArray, so both arrays must already exist at this
        // point.
        size = init()
        positionArray = IntArray(this.dimensions.count)
        positionBuilder = IntArraySequenceBuilder(positionArray)
    }

    /**
     * With no dimensions this returns 0, leaving dimensionMap empty.
     */
    private fun maxPosition(): Int {
        var r = -1
        for (elem in dimensions) {
            r = Math.max(r, elem.position)
        }
        return r + 1
    }

    /**
     * Walks the list backwards so each stride is the product of the counts after it; for counts 3
     * then 4, the strides are 4 and 1 and the result is 12. A product past Long range makes
     * multiplyExact throw ArithmeticException, and one past Int range throws the
     * IllegalArgumentException.
     */
    private fun init(): Int {
        var r = 1L
        for (i in dimensions.count - 1 downTo 0) {
            dimensionMap[dimensions.get(i).position] = i
            assistArray[i] = r.toInt()
            r = Math.multiplyExact(r, dimensions.get(i).members.nextUnusedPosition)
        }
        if (r < 0 || r > Int.MAX_VALUE) throw IllegalArgumentException("超出范围")
        return r.toInt()
    }

    fun createMatchBitmap(filter: Filter?): FilterBitmapNode {
        // No filter keeps every combination, and the node carries no dimension filter, so it never
        // narrows members later.
        if (filter == null) return PartitionFilterBitmapNode(AbstractMatchBitmap.FullBitmap, null)
        if (filter is DimensionFilter) {
            // 获取索引值，确定是否存在
            val index = getDimensionIndex(filter.dimension)
            // A dimension outside the list cannot be encoded in the bitmap, so it restricts
            // nothing here and its filter is kept on a separate node type.
            if (index == -1) return DimensionFilterBitmapNode(AbstractMatchBitmap.FullBitmap, filter)
            val bitmap: AbstractMatchBitmap =
                    if (filter.members.isEmpty()) AbstractMatchBitmap.EmptyBitmap else {
                        val bitMap = BitSet(size)
                        setBitmap(index, filter, bitMap)
                        AbstractMatchBitmap.create(bitMap)
                    }
            return PartitionFilterBitmapNode(bitmap, filter)
        }
        if (filter is AndFilter) {
            // Intersection starts from the full bitmap, so the first child alone sets the initial
            // result.
            var current: AbstractMatchBitmap = AbstractMatchBitmap.FullBitmap
            val nodes = ArrayList<FilterBitmapNode>(filter.size)
            for (child in filter.children) {
                nodes.add(createMatchBitmap(child).also { current = current.and(it.bitmap) })
            }
            return AndFilterBitmapNode(current).also { it.children.addAll(nodes) }

        }
        if (filter is OrFilter) {
            // Union starts empty, but an or with no children is treated as matching everything.
            var current: AbstractMatchBitmap =
                    if (filter.hasChildren) AbstractMatchBitmap.EmptyBitmap else AbstractMatchBitmap.FullBitmap
            val nodes = ArrayList<FilterBitmapNode>(filter.size)
            for (child in filter.children) {
                nodes.add(createMatchBitmap(child).also { current = current.or(it.bitmap) })
            }
            return OrFilterBitmapNode(current).also { it.children.addAll(nodes) }
        }
        throw NotSupportedException("错误的条件:$filter")
    }

    private fun getDimensionIndex(dimension: Dimension): Int {
        // A position beyond the map's end cannot belong to a listed dimension.
        return if (dimension.position >= dimensionMap.size) -1 else dimensionMap[dimension.position]
    }

    private fun setBitmap(index: Int, filter: DimensionFilter, bitMap: BitSet) {
        for (i in 0 until dimensions.count) {
            if (i != index) {
                val members: MemberCollection =
                        dimensions.get(i).members
                // Every other dimension spans all its positions; require throws
                // IllegalArgumentException if a dimension's member count differs from
                // nextUnusedPosition.
                require(members.realCount == members.nextUnusedPosition)
                positionBuilder.setRangeValue(i, 0, members.nextUnusedPosition - 1)
            }
        }
        if (!filter.members.isEmpty()) {
            if (filter.members.size == 1) positionBuilder.setFixedValue(
                    index,
                    filter.members.first().position
            ) else {
                val value = IntArray(filter.members.size)
                var x = 0
                for (member in filter.members) {
                    value[x++] = member.position
                }
                positionBuilder.setArrayValue(index, value)
            }
        }
        val positionItr: IIterator = positionBuilder.build()
        while (positionItr.next()) {
            var position = 0
            for (i in 0 until dimensions.count) {
                // Packs the combination using the strides; with strides 4 and 1, positions 2 and 1
                // give bit 9.
                position += positionArray[i] * assistArray[i]
            }
            bitMap.set(position)
        }
    }

    /**
     * Reverses the packing by division: bit 9 with strides 4 and 1 gives 2 and 1. Values are
     * written at each dimension's own position in key, so key must be long enough for the largest
     * position; other slots are left untouched.
     */
    fun setKey(position: Int, key: IntArray) {
        var rest = position
        for (i in 0 until dimensions.count) {
            key[dimensions.get(i).position] = rest / assistArray[i]
            rest -= key[dimensions.get(i).position] * assistArray[i]
        }
    }
}
