/*
 * Decides whether a dimension key should be stored. It keeps one bit per dimension position,
 * starting from the preset init mask, and sets bits for dimensions whose member passes an
 * aggregate-member filter. Aggregation-shield masks and failed expression rules then clear bits. A
 * key is stored only when no bit remains, and clone collapses to constant filters where that
 * outcome cannot vary.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.MutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.IAggShieldRuleMasker
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit

/**
 * 筛选出需要存储的键
 */
internal class StoredFilter(
    private val dims: DimensionCollection,
    private val init: MutableBitSet,
    private val isAggMemberFilters: Array<IsAggMemberFilterPair>,
    private val hasSomeAggShieldRuleDimensions: IntArray,
    private val hasSomeExpressionRuleDimensions: IntArray) : IDimensionKeysFilter {

    data class IsAggMemberFilterPair(val dimensionPosition: Int, val isAggMemberFilter: INumberSetFilter)

    private val _isExpressionRuleEmpty = hasSomeExpressionRuleDimensions.isEmpty()

    /**
     * Scratch bit set reused by every match call and overwritten at its start, so an instance
     * carries per-call state; the general branch of clone builds a new instance with its own
     * buffer.
     */
    private val resultCache = MutableBitSet.create(init.size)

    val isExpressionRuleEmpty: Boolean
        get() = _isExpressionRuleEmpty

    fun reverse(): NotStoredFilter = NotStoredFilter(this)

    fun clone(): IDimensionKeysFilter =
        when {
            // 不检查hasSomeAggShieldRuleDimensions
            isAggMemberFilters.isEmpty() && init.isEmpty()
                ->  AlwaysTrueDimensionKeysFilter

            // Reached with init non-empty: no filter can add bits, and no shield or expression
            // dimension can clear them, so the result never empties and every key is rejected.
            isAggMemberFilters.isEmpty() && hasSomeAggShieldRuleDimensions.isEmpty() && _isExpressionRuleEmpty
                -> AlwaysFalseDimensionKeysFilter
            else
                -> StoredFilter(dims, init, isAggMemberFilters, hasSomeAggShieldRuleDimensions, hasSomeExpressionRuleDimensions)
        }

    override fun match(key: IDimensionKeys): Boolean {
        val result = this.resultCache
        result.copyFrom(this.init)

        for ((dimPosition, filter) in this.isAggMemberFilters) {
            val memberPosition = key[dimPosition]
            if (filter.match(memberPosition))
                result.setTrue(dimPosition)
        }
        // No dimension is marked as aggregated, so the key is stored without checking any rule.
        if (result.isEmpty())
            return true

        for (dimPosition in this.hasSomeAggShieldRuleDimensions) {
            val dimension = this.dims[dimPosition]
            val memberPosition = key[dimPosition]
            if (dimension.isDefinedAggShieldRule(memberPosition)) {
                val masker = dimension.members[memberPosition].aggShieldRuleMasker
                if (masker != null)
                    result.and(masker.getStoredShieldRuleMask(key)) // 按隐藏行改为置聚合
            }
        }

        for (dimPosition in this.hasSomeExpressionRuleDimensions) {
            val dimension = this.dims[dimPosition]
            val memberPosition = key[dimPosition]
            // Only dimensions still marked are checked; a bit already cleared by a shield mask
            // stays cleared.
            if (result.get(dimPosition) && dimension.isDefinedExpressionRule(memberPosition)) {
                val exp = dimension.members[memberPosition].tryGetOriginal()
                require(exp != null)
                if (exp.matchExpressionRule(key) == false)
                    result.setFalse(dimPosition)
            }
        }

        // Example: bits {1,3} set, a shield mask clearing bit 1 and a failed expression rule on
        // dimension 3 leave nothing set, so the key is stored.
        return result.isEmpty()
    }

}
