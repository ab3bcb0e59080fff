package kd.bos.olapServer2.dataSources

/**
 * A scripted computing expression "expressLeft = expression".
 */
abstract class LambdaExpression : IExpressionItem {
    var expressLeft: String = ""

    var expression: String = ""

    override fun toString(): String = "$expressLeft = $expression"
}
