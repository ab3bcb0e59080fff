package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.MutableBitSet
import kd.bos.olapServer2.collections.NumberSetFilter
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

    /** Read after a scan; an unscanned builder scans with no unit first. */
    val storedFilter: StoredFilter
        get() {
            if (_storedFilter == null) scan(null)
            return _storedFilter!!
        }

    val aggShieldRuleMasker: AggShieldRuleMasker
        get() {
            if (_masker == null) scan(null)
            return _masker!!
        }

    /** Aggregated targets: a key is stored unless one of its members is calculated. */
    fun scanForMultiDimensionAgg(unit: MultiDimensionAggComputingUnit) {
        scan(null)
    }

    /** A dynamic-calc read: only dynamicCalc members are aggregates; dynamicCalcAndStored cells are read as stored. */
    fun scanForDynamicCalc() {
        scan(null, true)
    }

    /**
     * Existing targets: the unit's targets count as aggregates too, so a row holding one is reset
     * unless a shield or expression rule keeps it.
     */
    fun scanForMultiDimensionAggOld(unit: MultiDimensionAggComputingUnit) {
        scan(unit)
    }

    private fun scan(unit: MultiDimensionAggComputingUnit?, dynamicCalcOnly: Boolean = false) {
        val isAggMemberFilters = ArrayList<StoredFilter.IsAggMemberFilterPair>()
        val shieldDimensions = ArrayList<Int>()
        val expressionDimensions = ArrayList<Int>()
        for (dim in dims) {
            val axis = unit?.axes?.firstOrNull { it.dimension === dim }
            if (axis != null) {
                val aggMembers = NumberSetFilter(minOf(dim.members.nextUnusedPosition, 2048))
                for (member in dim.members) if (dim.isCalculatedMember(member.position)) aggMembers.add(member.position)
                for (expressionUnit in axis.units) aggMembers.add(expressionUnit.target.position)
                isAggMemberFilters.add(StoredFilter.IsAggMemberFilterPair(dim.position, aggMembers.getWhiteListFilter()))
            } else if (dynamicCalcOnly) {
                if (dim.existAnyDynamicCalcMember) isAggMemberFilters.add(StoredFilter.IsAggMemberFilterPair(dim.position, dim.isDynamicCalcMemberFilter))
            } else if (dim.existAnyCalculatedMember)
                isAggMemberFilters.add(StoredFilter.IsAggMemberFilterPair(dim.position, dim.isCalculatedMemberFilter))
            if (dim.hasAnyAggShieldRule) shieldDimensions.add(dim.position)
            if (dim.hasAnyExpressionRule) expressionDimensions.add(dim.position)
        }
        _storedFilter = StoredFilter(dims, MutableBitSet.create(dims.count), isAggMemberFilters.toTypedArray(),
            shieldDimensions.toIntArray(), expressionDimensions.toIntArray())
        _masker = AggShieldRuleMasker(dims, shieldDimensions.toIntArray())
    }
}
