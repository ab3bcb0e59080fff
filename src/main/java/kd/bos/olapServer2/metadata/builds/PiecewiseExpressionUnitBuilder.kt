/*
 * Keeps a piecewise expression unit's editable state in an XObject and turns it into a
 * PiecewiseExpressionUnit for a target member. The pair list comes from the XObject list field
 * registered with id 1451. The source constructor fills that list inside XObject.loading. build
 * then turns each pair builder into a PiecewisePair in list order, passing the same target,
 * dimensions and scopes to each.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class PiecewiseExpressionUnitBuilder(x: XObject) : ExpressionUnitBuilder(x) {
    /**
     * The list is read on first access and then kept. The cast throws if the field holds anything
     * other than an XObjectList.
     */
    val expressions: PiecewisePairBuilderCollection by lazy {
        PiecewisePairBuilderCollection(x.getValue(PiecewiseExpressionUnitBuilder.EXPRESSIONS_FIELD) as XObjectList)
    }

    @JsonCreator
    constructor() : this(XObject()) {
        ExpressionUnitBuilder.select(this)
    }

    constructor(source: PiecewiseExpressionUnit) : this(XObject())  {
        XObject.loading(x, source.xId) {
            ExpressionUnitBuilder.select(this)
            expressions.from(source.expressions)
        }
    }

    override
    fun build(target: Member, dimensions: DimensionCollection, cubeDataScopes: CubeDataScopeCollection): ExpressionUnit {
        return PiecewiseExpressionUnit(
                x.id,
                target,
                expressions.map{ it.build(target, dimensions, cubeDataScopes)}
        )
    }

    companion object {
        val EXPRESSIONS_FIELD = XSystemFieldContainer.registerXObjectListField("expressions", 1451)
    }
}
