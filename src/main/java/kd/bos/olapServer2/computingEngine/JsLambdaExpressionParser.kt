package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataSources.JsLambdaExpression

/**
 * Parses a Js lambda; the expressions are plain arithmetic over member references.
 */
class JsLambdaExpressionParser(private val ctx: LambdaExpressionParserContext) {
    fun parse(item: JsLambdaExpression): ExpressionComputingUnit = ctx.parse(item)
}
