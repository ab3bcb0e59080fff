/*
 * Chooses between formulas by scope: pieces are tried from highest priority down, and the first
 * whose scope is null or accepts the key decides.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.PiecewisePair

class PiecewiseExpressionUnit(xId: Int, target: Member, _expressions: List<PiecewisePair>) :
    ExpressionUnit(xId, target) {
    constructor(target: Member, expression: List<PiecewisePair>) : this(-1, target, expression)

    val expressions = _expressions.sortedByDescending { it.priority }
    /**
     * Factors are all the pieces' factors joined in priority order.
     */
    override val factors = expressions.flatMap { it.calcExpression.factors }

    override fun matchExpressionRule(key: IDimensionKeys): Boolean {
        for (expression in expressions) {
            val range = expression.scope
            if (range === null || range.test(key)) {
                // A matching empty piece stops the search and returns false, so lower-priority
                // pieces are never reached.
                return expression.calcExpression !is EmptyExpressionUnit
            }
        }
        return false
    }
}
