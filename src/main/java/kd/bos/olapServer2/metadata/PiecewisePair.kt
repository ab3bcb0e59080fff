package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.CubeDataScopeType
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit

/**
 * One piece of a piecewise expression: where scope matches a key (a null scope matches every key),
 * calcExpression computes the member. Pieces with higher priority are tried first.
 */
class PiecewisePair(
    xId: Int,
    name: String,
    val priority: Int,
    val calcExpression: ExpressionUnit,
    val scope: CubeDataScope?,
    val scopeType: CubeDataScopeType
) : NamedMetadata(xId, name) {
    constructor(priority: Int, calcExpression: ExpressionUnit, scope: CubeDataScope?, scopeType: CubeDataScopeType)
            : this(-1, "", priority, calcExpression, scope, scopeType)
}
