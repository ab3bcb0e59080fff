package kd.bos.olapServer2.dataSources

/**
 * An aggregation "left = +a -b ..." on the main dimension.
 */
class AggExpression : IExpressionItem {
    var expressLeft: String = ""

    var expressRight: MutableList<AggPair> = ArrayList()

    /**
     * Only "+", "-" and "~" can be computed as a multi-dimension aggregation.
     */
    fun canChangeToMultiAgg(): Boolean = expressRight.all { it.aggOprt == "+" || it.aggOprt == "-" || it.aggOprt == "~" }

    override fun toString(): String = "$expressLeft = " + expressRight.joinToString(" ")
}
