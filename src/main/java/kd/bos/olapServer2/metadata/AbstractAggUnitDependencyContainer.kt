/*
 * Expands a member's aggregation expression into a flat list of factors by recursively replacing
 * every factor that has its own aggregation unit with that unit's expanded factors. Subclasses
 * decide through createWrapAggUnit which members have such a unit, and getExpandedUnit is the
 * entry point. Wrappers are cached per member, and each wrapper keeps its finished expansion, so
 * each member is expanded at most once. The wrapper's expanding flag is set while its expansion is
 * in progress, so a cycle between members is reported instead of recursing forever. Subtracting an
 * expanded member flips the sign of each of its child factors.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.EmptyExpressionUnit
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.xBuilds.XMember
import kd.bos.olapServer2.tools.Res

abstract class AbstractAggUnitDependencyContainer<TMember : Member> {

    /**
     * Cache of wrappers by member; a null result from createWrapAggUnit is not stored, so it is
     * asked again on every lookup for that member.
     */
    private val _memberUnits = HashMap<TMember, WrapExpressionMetadata>()

    abstract fun createWrapAggUnit(member: TMember): WrapExpressionMetadata?

    private fun getWrapAggUnit(member: TMember): WrapExpressionMetadata? {
        var result = _memberUnits[member]
        if (result != null) {
            return result
        }

        result = this.createWrapAggUnit(member)
        if (result != null) {
            _memberUnits[member] = result
        }
        return result
    }

    fun getExpandedUnit(member: TMember): ExpressionUnit {
        val wrapAggUnit = getWrapAggUnit(member)
            ?: throw RuntimeException("getWrapAggUnit($member) return null.")

        var expandedUnit = wrapAggUnit.expandedExpression
        if (expandedUnit == null) {
            // Still expanding means the recursion has come back to this member, for example A = B
            // + C with B = A, so the cycle is raised as an error naming the dimension and member.
            if (wrapAggUnit.expanding) {
                throw Res.getRuntimeException(
                    Res.AbstractAggUnitDependencyContainer_1,
                    member.dimension.name,
                    member.name
                )
            }

            wrapAggUnit.expanding = true
            // The finally block clears the flag even when expansion throws, so a later call does
            // not report a false cycle; expandedExpression is set only on success.
            try {
                expandedUnit = when (val unit = wrapAggUnit.original) {
                    is AggExpressionUnit -> {
                        val targetFactors = ArrayList<AggFactor>()

                        this.execExpandedFactors(unit.factors, targetFactors)
                        AggExpressionUnit(unit.target, targetFactors)
                    }
                    is PiecewiseExpressionUnit -> {
                        val list = ArrayList<PiecewisePair>()
                        for (source in unit.expressions) {
                            this.dealLambda(source, list)
                        }
                        PiecewiseExpressionUnit(unit.target, list)
                    }
                    else -> {
                        throw NotSupportedException("不支持的类型")
                    }
                }
                wrapAggUnit.expandedExpression = expandedUnit
            } finally {
                wrapAggUnit.expanding = false
            }

        }

        return expandedUnit
    }

    /**
     * Rebuilds one piecewise pair with its aggregation factors expanded, keeping xId, name,
     * priority, scope and scopeType; pairs with an empty expression are passed on unchanged.
     */
    private fun dealLambda(source: PiecewisePair, expressions: MutableList<PiecewisePair>) {
        when (val lambda = source.calcExpression) {
            is AggExpressionUnit -> {
                val factors = lambda.factors
                val list = ArrayList<AggFactor>()
                execExpandedFactors(factors, list)
                expressions.add(
                    PiecewisePair(
                        source.xId,
                        source.name,
                        source.priority,
                        AggExpressionUnit(lambda.target, list),
                        source.scope,
                        source.scopeType
                    )
                )
            }
            is EmptyExpressionUnit -> {
                expressions.add(source)
            }
            else -> {
                throw NotSupportedException("the expression of piecewisePair is not AggExpressionUnit or EmptyExpressionUnit")
            }
        }
    }

    private fun execExpandedFactors(
        factors: List<AggFactor>,
        list: MutableList<AggFactor>
    ) {
        // 将factors中的所有引用展开成值类型factor
        for (factor in factors) {
            // Factors whose operator is marked as no-consolidation are dropped from the expanded
            // list entirely.
            if (factor.operator.isNoConsolidation) {
                continue
            }
            val factorWrapAggUnit = getWrapAggUnit(factor.factor as TMember)
            // A member without a wrapper is a leaf value and is kept as the factor itself.
            if (factorWrapAggUnit == null) {
                list.add(factor)
                continue
            }

            // Recursive step; this may throw the cycle error if the factor leads back to a member
            // already being expanded.
            val expandedFactorUnit = getExpandedUnit(factor.factor as TMember)

            when (factor.operator) {
                AggOperators.PLUS -> {
                    list.addAll(expandedFactorUnit.factors)
                }
                // The signs of the child factors are flipped, for example A = X - B with B = C - D
                // expands to A = X - C + D.
                AggOperators.SUBTRACT -> {
                    for (childFactor in expandedFactorUnit.factors) {
                        val operator =
                            when (childFactor.operator) {
                                AggOperators.PLUS -> AggOperators.SUBTRACT
                                AggOperators.SUBTRACT -> AggOperators.PLUS
                                else -> {
                                    throw Res.getNotSupportedException(
                                        Res.MultiDimensionAggComputingUnitException_2,
                                        childFactor.operator.code
                                    )
                                }
                            }
                        // Only the operator changes; xId, factor and id are copied from the child.
                        list.add(AggFactor(childFactor.xId, childFactor.factor, childFactor.id, operator))
                    }
                }
                else -> {
                    throw NotSupportedException("not supported factor(${factor.factor.name})'s operator(${factor.operator}).")
                }
            }
        }
    }

    /**
     * Per-member state for getExpandedUnit: original is recomputed on each access as the member's
     * own expression or, if it has none, an AggExpressionUnit built from the member.
     */
    class WrapExpressionMetadata(val member: XMember) {
        val original: ExpressionUnit
            get() {
                return member.tryGetOriginal()
                    ?: AggExpressionUnit(member)
            }
        var expanding: Boolean = false
        var expandedExpression: ExpressionUnit? = null
    }

}
