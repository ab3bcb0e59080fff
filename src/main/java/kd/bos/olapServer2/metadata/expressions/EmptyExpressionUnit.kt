/*
 * Represents a target with no factors, so check() throws for it, although its own rule matches
 * every key.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Member

class EmptyExpressionUnit(xId: Int, target: Member) : ExpressionUnit(xId, target) {
    override val factors: List<AggFactor> = listOf()

    override fun matchExpressionRule(key: IDimensionKeys): Boolean {
        return true
    }
}
