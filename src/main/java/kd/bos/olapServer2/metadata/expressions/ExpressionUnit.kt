/*
 * Base for the formulas that compute a target member, with a factory that turns a source
 * aggregation expression into either an additive unit or a piecewise one. The factory looks up the
 * left-hand member and may skip it. When that member is calculated and already has a piecewise
 * original, the factory wraps the new unit in a piecewise unit scoped to whatever the existing
 * pieces leave uncovered. Subclasses supply the factors and the key-matching rule, and check()
 * demands at least one factor.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.PiecewisePair
import kd.bos.olapServer2.metadata.StoredCubeDataScopeCombination
import kd.bos.olapServer2.metadata.builds.CubeDataScopeType
import kd.bos.olapServer2.tools.Res

abstract class ExpressionUnit(xId: Int, val target: Member) : AbstractMetadata(xId) {
    companion object {
        fun create(axisDimension: Dimension, source: AggExpression): ExpressionUnit? {
            val members = axisDimension.members
            val leftMember = members[source.expressLeft]
            // With dynamic calculation on, a calculated member whose expression rule is not
            // enabled yields no unit.
            if (dynamicCalcEnabled && leftMember.storageType.isCalculated && !leftMember.expressionRuleEnabled)
                return null
            val targetOriginalUnit = leftMember.tryGetOriginal()
            return if (leftMember.storageType.isCalculated && targetOriginalUnit is PiecewiseExpressionUnit) {
                val expressions = targetOriginalUnit.expressions
                // If the highest-priority piece has no scope and a real formula, it covers every
                // key, so no unit is added.
                if (expressions.isNotEmpty() && expressions[0].scope === null && expressions[0].calcExpression !is EmptyExpressionUnit) {
                    null
                } else {
                    // the new unit applies only where none of the existing pieces apply
                    val scope = StoredCubeDataScopeCombination(expressions)
                    val expressionUnit = createAggExpressionUnit(source, members, leftMember)
                    PiecewiseExpressionUnit(
                        leftMember, listOf(PiecewisePair(0, expressionUnit, scope, CubeDataScopeType.PRIVATE_SCOPE))
                    )
                }
            } else {
                createAggExpressionUnit(source, members, leftMember)
            }
        }

        private fun createAggExpressionUnit(
            source: AggExpression,
            members: MemberCollection,
            leftMember: Member
        ): AggExpressionUnit {
            // Pairs marked '~' become null and are dropped, so the unit may end up with no
            // factors.
            val factors = source.expressRight.mapNotNull {
                AggFactor.createBasicAggFactor(
                    it,
                    members
                )
            }
            return AggExpressionUnit(leftMember, factors.toMutableList())
        }
    }

    abstract val factors: List<AggFactor>

    fun check() {
        if (factors.isEmpty())
            throw Res.getRuntimeException(Res.MultiDimensionAggUnitException_2)
    }

    abstract fun matchExpressionRule(key: IDimensionKeys): Boolean
}
