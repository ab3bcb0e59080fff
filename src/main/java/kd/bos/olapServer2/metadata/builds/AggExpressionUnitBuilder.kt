/*
 * Edits an aggregation expression as a list of named factors held in an XObject, and turns it into
 * an AggExpressionUnit for a target member. The fluent plus and subtract calls append factors. The
 * source constructor copies an existing unit's factors under that unit's xId. Build resolves each
 * factor by name against the target's dimension.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

internal class AggExpressionUnitBuilder : ExpressionUnitBuilder {
    /**
     * Created on first access as a view over the list stored under FACTORS_FIELD.
     */
    val factors: AggFactorBuilderCollection by lazy {AggFactorBuilderCollection(x.getValue(FACTORS_FIELD))}

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    internal constructor(x: XObject) : super(x) {}

    constructor(source: AggExpressionUnit) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this@AggExpressionUnitBuilder)
            factors.from(source.factors)
        }
    }

    fun plus(factorName: String, id: String? = null): AggExpressionUnitBuilder {
        val factor = AggFactorBuilder()
        factor.name = factorName
        // Without an explicit id, the factor is numbered by position: with two factors already
        // present, the new one gets f2.
        factor.id = id?:   "f" + factors.size
        factor.aggOperator = AggOperators.PLUS
        factors.add(factor)
        return this
    }

    fun subtract(factorName: String, id: String? = null): AggExpressionUnitBuilder {
        val factor = AggFactorBuilder()
        factor.name = factorName
        factor.id = id?:   "f" + factors.size
        factor.aggOperator = AggOperators.SUBTRACT
        factors.add(factor)
        return this
    }

    override fun build(target: Member, dimensions: DimensionCollection, cubeDataScopes: CubeDataScopeCollection): ExpressionUnit {
        return AggExpressionUnit(
            x.id,
            target,
            factors.map { it.build(target.dimension.members) }.toMutableList())
    }

    override fun toString(): String {
        return factors.joinToString {it.toString()}
    }

    companion object {
        val FACTORS_FIELD = XSystemFieldContainer.registerXObjectListField("factors", 451)
    }
}
