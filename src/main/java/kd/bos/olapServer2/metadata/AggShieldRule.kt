package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.common.NotSupportedException

/**
 * A rule that shields aggregation along some dimensions. All, None and Other are the defaults of
 * every cube.
 */
abstract class AggShieldRule(xId: Int, name: String) : NamedMetadata(xId, name) {

    abstract fun createAggShieldMemberRule(member: Member): IAggShieldRuleMasker

    /**
     * Normal aggregation; members with this rule get no masker.
     */
    object All : AggShieldRule(-1, "All") {
        override fun createAggShieldMemberRule(member: Member): IAggShieldRuleMasker {
            throw NotSupportedException()
        }
    }

    /**
     * No dimension aggregates into the member.
     */
    class None(private val dimensions: DimensionCollection) : AggShieldRule(-1, "None") {
        private val masker by lazy { CachedAggShieldRuleMasker(this, ImmutableBitSet.createWithFalse(dimensions.count)) }

        override fun createAggShieldMemberRule(member: Member): IAggShieldRuleMasker = masker
    }

    /**
     * Only the member's own dimension aggregates.
     */
    class Other(private val dimensions: DimensionCollection) : AggShieldRule(-1, "Other") {
        override fun createAggShieldMemberRule(member: Member): IAggShieldRuleMasker {
            return member.dimension.getOtherAggShieldRuleMasker(this, dimensions.count)
        }
    }
}
