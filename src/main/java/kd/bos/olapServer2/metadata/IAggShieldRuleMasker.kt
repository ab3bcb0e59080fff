package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * For a key, one bit per dimension: true when aggregation along that dimension is allowed.
 */
interface IAggShieldRuleMasker {
    fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet

    fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet
}
