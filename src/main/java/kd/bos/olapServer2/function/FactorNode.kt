package kd.bos.olapServer2.function

/**
 * One member of a factor tree as getFactors returns it: the member, or one factor of its aggregate
 * expression with the operator.
 */
class FactorNode(
    val name: String, val storageType: String? = null, val shieldType: String? = null, val oper: String? = null
) {
    val factors: MutableList<FactorNode> = ArrayList()

    fun addChildren(node: FactorNode) {
        factors.add(node)
    }
}
