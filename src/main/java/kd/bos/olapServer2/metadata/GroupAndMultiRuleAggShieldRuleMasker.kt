/*
 * Returns a key's agg-shield and stored-shield masks by indexing two precomputed bit-set arrays
 * with the key's member number on the group-by dimension, so each lookup is one array read.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Picks the mask by the key's member on the group-by dimension.
 */
class GroupAndMultiRuleAggShieldRuleMasker(
    val rule: GroupAndMultiRule,
    private val groupByDimensionPosition: Int,
    private val aggBitSets: Array<ImmutableBitSet>,
    private val storedBitSets: Array<ImmutableBitSet>
) : IAggShieldRuleMasker {
    /**
     * A member number outside the array's bounds throws ArrayIndexOutOfBoundsException.
     */
    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet = aggBitSets[key[groupByDimensionPosition]]

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet = storedBitSets[key[groupByDimensionPosition]]
}
