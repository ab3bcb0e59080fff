package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.MutableBitSet
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.metadata.Cube

/**
 * Builds, from the cube's rules, the filter of the keys that are stored (no aggregate member left
 * after shield and expression rules) and the aggregation shield masker.
 */
internal class AggShieldRuleFilterBuilder(private val cube: Cube) {
    private val dims = cube.dimensions
    private var _storedFilter: StoredFilter? = null
    private var _masker: AggShieldRuleMasker? = null

    /** Read after a scan; an unscanned builder scans with no aggregate dimensions first. */
    val storedFilter: StoredFilter
        get() {
            if (_storedFilter == null) scan(MutableBitSet.create(dims.count))
            return _storedFilter!!
        }

    val aggShieldRuleMasker: AggShieldRuleMasker
        get() {
            if (_masker == null) scan(MutableBitSet.create(dims.count))
            return _masker!!
        }

    /** Targets count as stored unless one of their members is an aggregate. */
    fun scanForMultiDimensionAgg(unit: MultiDimensionAggComputingUnit) {
        scan(MutableBitSet.create(dims.count))
    }

    /**
     * Existing targets: the axis dimensions count as aggregates too, so every target row is reset
     * unless a shield or expression rule keeps it.
     */
    fun scanForMultiDimensionAggOld(unit: MultiDimensionAggComputingUnit) {
        val init = MutableBitSet.create(dims.count)
        for (axis in unit.axes) init.setTrue(axis.dimension.position)
        scan(init)
    }

    private fun scan(init: MutableBitSet) {
        val isAggMemberFilters = ArrayList<StoredFilter.IsAggMemberFilterPair>()
        val shieldDimensions = ArrayList<Int>()
        val expressionDimensions = ArrayList<Int>()
        for (dim in dims) {
            if (dim.existAnyCalculatedMember)
                isAggMemberFilters.add(StoredFilter.IsAggMemberFilterPair(dim.position, dim.isCalculatedMemberFilter))
            if (dim.hasAnyAggShieldRule) shieldDimensions.add(dim.position)
            if (dim.hasAnyExpressionRule) expressionDimensions.add(dim.position)
        }
        _storedFilter = StoredFilter(dims, init, isAggMemberFilters.toTypedArray(),
            shieldDimensions.toIntArray(), expressionDimensions.toIntArray())
        _masker = AggShieldRuleMasker(dims, shieldDimensions.toIntArray())
    }
}
