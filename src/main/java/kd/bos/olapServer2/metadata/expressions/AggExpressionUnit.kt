/*
 * Holds an aggregation formula for one target member as an ordered list of additive factors,
 * printed as the target name, an equals sign and the factors. Its rule matches every dimension
 * key, so it applies wherever it is attached.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.tools.Res

class AggExpressionUnit(xId: Int, target: Member, private val _factors: MutableList<AggFactor> = ArrayList()) : ExpressionUnit(xId, target) {
    constructor(target: Member) : this(-1, target, ArrayList())

    constructor(target: Member, factors: MutableList<AggFactor>) : this(-1, target, factors)

    override val factors: List<AggFactor>
        get() = _factors

    override fun matchExpressionRule(key: IDimensionKeys): Boolean {
        return true
    }

    /**
     * Factors keep insertion order, and a duplicate factor is appended again because the list does
     * not check equality.
     */
    fun add(elem: AggFactor) {
        // only additive operators are allowed in an aggregation unit
        if (elem.operator != AggOperators.PLUS && elem.operator != AggOperators.SUBTRACT)
            throw Res.getRuntimeException(Res.MultiDimensionAggUnitException_1)
        _factors.add(elem)
    }

    override fun toString(): String {
        return target.name + " = " + factors.joinToString(" ")
    }
}
