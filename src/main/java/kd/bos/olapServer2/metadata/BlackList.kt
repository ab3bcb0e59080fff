/*
 * Holds the dimensions, resolved by name, that an aggregation shield rule blacklists. It creates
 * its masker on the first request and returns that same masker for every member afterwards.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.objectModel.ImmutableArray
import kd.bos.olapServer2.tools.Res

class BlackList(xId: Int, name: String, private val dimensions: DimensionCollection, shieldDimensions: ImmutableArray<Dimension>)
    : AggShieldRule(xId, name) {
    val shieldDimensions = shieldDimensions
    private var _cachedMasker: BlackListAggShieldRuleMasker? = null

    override fun createAggShieldMemberRule(member: Member): IAggShieldRuleMasker {
        var masker = _cachedMasker
        if (masker == null) {
            masker = BlackListAggShieldRuleMasker(this, dimensions)
            _cachedMasker = masker
        }
        return masker
    }

    companion object {
        fun buildBlackList(xId: Int, name: String, items: Array<String>, dimensions: DimensionCollection): BlackList {
            // Duplicate names are rejected. For ["a","b","a"] the set has 2 entries against 3
            // items, so an exception carrying the item list is raised.
            if (items.toSet().count() != items.count())
                throw Res.getRuntimeException(Res.AggShieldRuleException_1, items.contentToString())

            return BlackList(xId, name, dimensions,
                    ImmutableArray(Array(items.size) { dimensions.get(items[it]) }))
        }
    }
}
