/*
 * Classifies a dimension-key tuple as stored or computed by scanning the piecewise pairs in list
 * order. The first pair whose scope is null or accepts the keys decides: it returns true for an
 * EmptyExpressionUnit and false for any other expression. Member and dimension queries throw.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.expressions.EmptyExpressionUnit

internal class StoredCubeDataScopeCombination(private val piecewisePairs: List<PiecewisePair>) : CubeDataScope() {
    override val enabled: Boolean get() {
        return true
    }

    override fun containsMember(dimension: Dimension, member: Member): Boolean {
        throw NotSupportedException()
    }

    override fun containsDimension(dimension: Dimension): Boolean {
        throw NotSupportedException()
    }

    override fun test(t: IDimensionKeys): Boolean {
        // The first piece whose scope matches decides: an empty expression means stored data
        for (piecewisePair in piecewisePairs) {
            val expressionUnit = piecewisePair.calcExpression
            val scope = piecewisePair.scope
            if (expressionUnit is EmptyExpressionUnit) {
                if (null == scope) return true
                if (scope.test(t)) return true
            } else {
                if (null == scope) return false
                if (scope.test(t)) return false
            }
        }
        // Keys matched by no pair count as stored, and so do all keys when the list is empty.
        return true
    }
}
