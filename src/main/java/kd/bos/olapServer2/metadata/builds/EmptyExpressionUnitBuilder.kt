/*
 * Builds an expression unit that holds nothing but its target member. The builder keeps no fields
 * beyond its XObject and the type tag. build wraps the object's id and the target in an
 * EmptyExpressionUnit, and converting from an existing unit reloads only the id and the tag.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.EmptyExpressionUnit
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObject

class EmptyExpressionUnitBuilder : ExpressionUnitBuilder {
    constructor(x: XObject) : super(x) {}
    @JsonCreator
    constructor() : this(XObject()) {
        // This resolves to ExpressionUnitBuilder.select(builder), which stamps
        // "emptyExpression.v1" into the type field.
        select(this)
    }

    internal constructor(source: EmptyExpressionUnit) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this@EmptyExpressionUnitBuilder)
        }
    }

    /**
     * The dimensions and cube data scopes are not needed here.
     */
    override fun build(target: Member, dimensions: DimensionCollection, cubeDataScopes: CubeDataScopeCollection): ExpressionUnit {
        return EmptyExpressionUnit(x.id, target)
    }
}
