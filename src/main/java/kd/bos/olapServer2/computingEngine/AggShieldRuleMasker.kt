package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.MutableBitSet
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * Per key, one bit per dimension: false means the key may not be aggregated along that dimension.
 * Built by AggShieldRuleFilterBuilder from the dimensions that have aggregation shield rules.
 * The scratch bit set makes an instance single-threaded; clone gives a fresh one.
 */
class AggShieldRuleMasker internal constructor(
    private val dims: DimensionCollection,
    private val scannedDimensions: IntArray
) {
    private val allTrue = MutableBitSet.create(dims.count).also { for (i in 0 until dims.count) it.setTrue(i) }
    private val result = MutableBitSet.create(dims.count)

    val isRuleScannerEmpty: Boolean
        get() = scannedDimensions.isEmpty()

    fun clone(): AggShieldRuleMasker = AggShieldRuleMasker(dims, scannedDimensions)

    fun getAggMask(rowKey: SimpleRowKey): MutableBitSet {
        val result = this.result
        result.copyFrom(allTrue)
        for (dimPosition in scannedDimensions) {
            val dimension = dims[dimPosition]
            val memberPosition = rowKey[dimPosition]
            if (dimension.isDefinedAggShieldRule(memberPosition)) {
                val masker = dimension.members[memberPosition].aggShieldRuleMasker
                if (masker != null) result.and(masker.getAggShieldRuleMask(rowKey))
            }
        }
        return result
    }
}
