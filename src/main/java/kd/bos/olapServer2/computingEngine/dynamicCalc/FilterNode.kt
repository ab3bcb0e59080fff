/*
 * Builds, from a tree of Or, And and dimension filters, one match bitmap per cube dimension plus a
 * rewritten filter tree in which each dynamic-calc member is preceded by its expression factors. A
 * dimension leaf sets bits only in its own dimension's slot and leaves every other slot at the
 * initial bitmap. And nodes intersect their children slot by slot, and Or nodes union them
 * starting from empty. The first getBitmap call optimizes the StoredFull slots once, and later
 * calls return slots as they stand.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.util.BitSet
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.query.match.AbstractMatchBitmap
import kd.bos.olapServer2.query.match.MatchBitmapType
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter

/**
 * 过滤节点
 * DimensionFilter的节点的维度位图只有一个有效,其他为初始位图
 *
 * 注意动态枚举的扩展，null过滤的意义
 */
internal class FilterNode(private val cube: Cube, dimensionCount: Int, sourceFilter: Filter, includeDynamicMemberWhenNullFilter: Boolean) {
    private var _memberItems: Array<AbstractMatchBitmap>
    private val _expandedFilter: Filter
    private var _isOptimized: Boolean = false

    init {
        // With the flag set, unconstrained dimensions start at FullBitmap, otherwise at
        // storedFullBitmap; this also decides what a childless Or or And yields.
        val initBitmap: AbstractMatchBitmap = if (includeDynamicMemberWhenNullFilter) AbstractMatchBitmap.FullBitmap else AbstractMatchBitmap.storedFullBitmap
        when (sourceFilter) {
            is OrFilter -> {
                val newContainer: ContainerFilter = OrFilter()
                if (sourceFilter.hasChildren) {
                    //各分支的位图从空位图开始取并集
                    _memberItems = Array(dimensionCount) { AbstractMatchBitmap.EmptyBitmap }
                    for (child in sourceFilter.children) {
                        val childNode = FilterNode(cube, dimensionCount, child, includeDynamicMemberWhenNullFilter)
                        or(newContainer, childNode)
                    }
                } else {
                    // A childless Or leaves every dimension unrestricted and expands to an empty
                    // OrFilter.
                    _memberItems = Array(dimensionCount) {initBitmap }
                }
                _expandedFilter = newContainer
            }
            is AndFilter -> {
                // Intersection needs an unrestricted start; a childless And stays at the initial
                // bitmap on every dimension.
                _memberItems = Array(dimensionCount) { initBitmap }
                val newContainer: ContainerFilter = AndFilter()
                if (sourceFilter.hasChildren) {
                    for (child in sourceFilter.children) {
                        val childNode = FilterNode(cube, dimensionCount, child, includeDynamicMemberWhenNullFilter)
                        and(newContainer, childNode)
                    }
                }
                _expandedFilter = newContainer
            }
            is DimensionFilter -> {
                _memberItems = Array(dimensionCount) { initBitmap }
                // The expanded filter gets the factor members, while initMemberItems below marks
                // only the members named in the source filter.
                _expandedFilter = expandedDimFilter(sourceFilter)
                initMemberItems(sourceFilter)
            }
            else -> throw RuntimeException("Not Support Filter: " + sourceFilter)
        }
    }

    val expandedFilter: Filter
        get() = _expandedFilter

    /**
     * Slots are matched to cube.dimensions by index, so the array order must follow the cube's
     * dimension positions.
     */
    private fun optimize() {
        var dimPosition = 0
        for (matchBitmap in _memberItems) {
            if (matchBitmap.matchBitmapType == MatchBitmapType.StoredFull) {
                AbstractMatchBitmap.optimize(matchBitmap, cube.dimensions[dimPosition])
            }
            dimPosition++
        }
    }

    /**
     * The optimize step runs on the first call only; the flag is never cleared.
     */
    fun getBitmap(dimPosition: Int): AbstractMatchBitmap {
        if (!_isOptimized) {
            optimize()
            _isOptimized = true
        }
        return _memberItems[dimPosition]
    }

    private fun initMemberItems(filter: DimensionFilter) {
        // The size is only a hint; the BitSet grows to the highest position set, so members at
        // positions 3 and 7 set bits 3 and 7.
        val bitSet = BitSet(filter.members.size)
        for (member in filter.members) {
            bitSet.set(member.position)
        }
        // Only the filter's own dimension slot is replaced.
        this._memberItems[filter.dimension.position] = AbstractMatchBitmap.create(bitSet)
    }

    private fun expandedDimFilter(sourceDimFilter: DimensionFilter): DimensionFilter {
        val dimension = sourceDimFilter.dimension
        val expandedDimensionFilter = DimensionFilter(dimension)
        for (member in sourceDimFilter.members) {
            if (member.storageType == MemberStorageTypes.DynamicCalc) {
                // The non-null assertion throws if a dynamic-calc member has no expanded
                // expression or no factors.
                for (unit in member.expandedExpression?.factors!!) {
                    expandedDimensionFilter.members.add(unit.factor)
                }
                expandedDimensionFilter.members.add(member)
            } else {
                expandedDimensionFilter.members.add(member)
            }
        }
        return expandedDimensionFilter
    }

    /**
     * Index i is post-incremented, so each slot is intersected with the same slot of the child;
     * both arrays have dimensionCount entries.
     */
    private fun and(newContainer: ContainerFilter, other: FilterNode) {
        val otherItems = other._memberItems
        var i = 0
        for (bitmap in _memberItems) {
            _memberItems[i] = bitmap.and(otherItems[i++])
        }
        // The child's expanded filter is added in child order, so the expanded tree keeps the
        // source tree's shape.
        newContainer.add(other._expandedFilter)
    }

    /**
     * Same slot-by-slot walk as and, but with union.
     */
    private fun or(newContainer: ContainerFilter, other: FilterNode) {
        val otherItems = other._memberItems
        var i = 0
        for (bitmap in _memberItems) {
            _memberItems[i] = bitmap.or(otherItems[i++])
        }
        newContainer.add(other._expandedFilter)
    }

    override fun toString(): String {
        return _expandedFilter.toString()
    }
}
