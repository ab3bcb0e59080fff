/*
 * Builds one bit set at construction, sized to the dimension count, from the positions of the
 * rule's shield dimensions, and returns it for both the aggregation and stored masks.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Aggregation is shielded along the black list's dimensions, whatever the key.
 */
class BlackListAggShieldRuleMasker(val rule: BlackList, dimensions: DimensionCollection) : IAggShieldRuleMasker {
    private val mask = ImmutableBitSet.createWithFalse(dimensions.count, rule.shieldDimensions.map { it.position }.toIntArray())

    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet = mask

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet = mask
}
