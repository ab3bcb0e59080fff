/*
 * Holds one mask supplied by the caller and returns it for both aggregation and stored lookups;
 * AggShieldRule.None builds one lazily.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Returns the same mask for every key.
 */
class CachedAggShieldRuleMasker(val rule: AggShieldRule, private val mask: ImmutableBitSet) : IAggShieldRuleMasker {
    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet = mask

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet = mask
}
