package kd.bos.olapServer2.function

import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder

/**
 * One member as getFactorsV2 returns it, carrying its calc expression as a builder.
 */
class FactorNodeV2(val name: String, val storageType: String? = null, val shieldType: String? = null) {
    var calcExpression: ExpressionUnitBuilder? = null
    val factors: MutableList<FactorNodeV2> = ArrayList()

    fun addChildren(node: FactorNodeV2) {
        factors.add(node)
    }
}
