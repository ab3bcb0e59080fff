/*
 * Holds a cube's aggregation shield rules with the three default rules All, None and Other always
 * placed before the supplied ones.
 */
package kd.bos.olapServer2.metadata

class AggShieldRuleCollection(elements: Array<AggShieldRule>, dimensions: DimensionCollection, private val parentName: String) : ArrayMetadataCollection<AggShieldRule>(
    createDefaultRules(dimensions) + elements
) {
    override fun getParentName(): String {
        return "Cube[$parentName]"
    }

    companion object {
        private fun createDefaultRules(dimensions: DimensionCollection):Array<AggShieldRule>{
            return arrayOf(
                AggShieldRule.All,
                AggShieldRule.None(dimensions),
                AggShieldRule.Other(dimensions)
            )
        }
    }

    /**
     * Positions 0, 1 and 2 are fixed by createDefaultRules, so these properties depend on that
     * order.
     */
    val all: AggShieldRule
        get() = this[0]

    val none: AggShieldRule
        get() = this[1]

    val other: AggShieldRule
        get() = this[2]


}
