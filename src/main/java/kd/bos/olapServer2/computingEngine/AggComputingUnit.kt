/*
 * Evaluates one main-dimension consolidation for a target cell. Each factor's OverrideData is
 * applied to a copy of the target key, and the caller's valueOf reads that cell. DragonEngine then
 * folds the values in expression order, so empty cells and zero divisors follow its rules. The
 * target and factors fields expose the same keys to the caller for scheduling.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.expressions.AggFactor

/**
 * A consolidation on the main dimension, "target = f1 op f2 op ...", folded left to right from an
 * empty value. Used for aggregates that cannot become multi-dimensional (with * or /).
 */
class AggComputingUnit(
    dimensions: DimensionCollection,
    private val expression: AggExpression,
    mainDimension: Dimension,
    val mode: ComputeMode
) : IComputingUnit {
    /**
     * One AggFactor per right-hand term, resolved against the main dimension's members; each keeps
     * its term's member and operator.
     */
    private val aggFactors: List<AggFactor> = expression.expressRight.map { AggFactor.createFrom(it, mainDimension.members) }

    override val target: OverrideData = OverrideData.ofMember(dimensions.count, mainDimension, mainDimension.members[expression.expressLeft].position)

    override val factors: List<OverrideData> = aggFactors.map { OverrideData.ofMember(dimensions.count, mainDimension, it.factor.position) }

    override fun evaluate(targetKey: IntArray, valueOf: (IntArray) -> Any?): Any? {
        var result: Any? = null
        for (i in aggFactors.indices) {
            // Each factor starts from a fresh copy, so an override applied for one factor never
            // leaks into the next one or into targetKey.
            val key = targetKey.copyOf()
            factors[i].applyTo(key)
            val value = valueOf(key)
            // For +A -B with A = 10 and B = 3: add(null, 10) gives 10, then sub(10, 3) gives 7. An
            // empty B would leave 10.
            result = when (aggFactors[i].operator) {
                AggOperators.PLUS -> DragonEngine.add(result, value)
                AggOperators.SUBTRACT -> DragonEngine.sub(result, value)
                AggOperators.MULTIPLY -> DragonEngine.multiply(result, value)
                else -> DragonEngine.divide(result, value)
            }
        }
        return result
    }

    override fun toString(): String = expression.toString()
}
