package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataSources.DragonLambdaExpression

/**
 * Parses a Dragon lambda; the expressions are plain arithmetic over member references.
 */
class DragonLambdaExpressionParser(private val ctx: LambdaExpressionParserContext) {
    fun parse(item: DragonLambdaExpression): ExpressionComputingUnit = ctx.parse(item)
}
