/*
 * Stores one piece of a piecewise expression (name, priority, calculation expression and an
 * optional data scope) as fields of an XObject, and converts between that storage and the runtime
 * PiecewisePair. The source constructor copies a PiecewisePair into the fields inside
 * XObject.loading. build reads them back, builds the expression for the target member and resolves
 * the scope. A scope is kept either as a global scope name, looked up in the cube's scope
 * collection, or as a private scope builder that is built against the dimensions.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.PiecewisePair
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class PiecewisePairBuilder : IXObjectView, INamedBuilder {
    @JsonIgnore
    override val x: XObject

    @JsonCreator
    constructor() : this(XObject())

    constructor(x: XObject) {
        this.x = x
    }

    constructor(source: PiecewisePair) : this() {
        XObject.loading(x, source.xId) {

            name = source.name
            val expressionBuilder = ExpressionUnitBuilder.from(source.calcExpression)
            // Throws IllegalArgumentException when no builder can be made for the source
            // expression, because calcExpression is a not-null field.
            require(expressionBuilder != null)
            calcExpression = expressionBuilder
            // At most one of the two ranges is written. A source with a null scope leaves both
            // unset, whatever its type, and any other scope type writes neither.
            when(source.scopeType) {
                CubeDataScopeType.PRIVATE_SCOPE -> {
                    privateRange = source.scope?.let { CubeDataScopeBuilder.from(it) }
                }
                CubeDataScopeType.GLOBAL_SCOPE -> {
                    globalRange = source.scope?.name
                }
                else -> {}
            }
            priority = source.priority
        }
    }

    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    var priority: Int
        get() = x.getValue(PRIORITY_FIELD)
        set(value) {
            x.setValue(PRIORITY_FIELD, value)
        }

    var calcExpression: ExpressionUnitBuilder
        get() {
            return ExpressionUnitBuilder.select(x.getValue(EXPRESSIONS_FIELD)) as ExpressionUnitBuilder
        }
        set(value) {
            x.setValue(EXPRESSIONS_FIELD, ExpressionUnitBuilder.select(value))
        }

    var globalRange: String?
        get() {
            return x.getValueWithNull(PUBLIC_CUBE_DATA_SCOPE_FIELD)
        }
        set(value) {
            x.setValue(PUBLIC_CUBE_DATA_SCOPE_FIELD, value)
        }

    var privateRange: CubeDataScopeBuilder?
        get() {
            return x.getValueWithNull(PRIVATE_CUBE_DATA_SCOPE_FIELD)
                    ?.let { CubeDataScopeBuilder.select(it) }
        }
        set(value) {
            x.setValue(PRIVATE_CUBE_DATA_SCOPE_FIELD, value?.let { CubeDataScopeBuilder.select(it) })
        }

    /**
     * Resolves the scope first, then builds the calculation expression with the same target,
     * dimensions and scopes. The XObject id goes into the built pair.
     */
    fun build(target: Member, dimensions: DimensionCollection, cubeDataScopes: CubeDataScopeCollection): PiecewisePair {
        val (scopeType, cubeDataScope) = getCubeDataScope(cubeDataScopes, dimensions)

        return PiecewisePair(
                x.id,
                name,priority,
                calcExpression.build(target, dimensions, cubeDataScopes),
                cubeDataScope,
                scopeType
        )
    }

    private fun getCubeDataScope(cubeDataScopes: CubeDataScopeCollection, dimensions: DimensionCollection): Pair<CubeDataScopeType, CubeDataScope?> {

        val publicRange = globalRange
        val privateRangeBuilder = privateRange

        val scopeType: CubeDataScopeType
        val scope : CubeDataScope?

        when{
            // The global name wins when both are set. For example, globalRange "A" plus a private
            // builder gives GLOBAL_SCOPE with the scope looked up under "A", and the private
            // builder is ignored. With neither set, the result is NONE with a null scope.
            publicRange != null -> {
                scopeType = CubeDataScopeType.GLOBAL_SCOPE
                scope = cubeDataScopes[publicRange]
            }
            privateRangeBuilder != null -> {
                scopeType = CubeDataScopeType.PRIVATE_SCOPE
                scope = privateRangeBuilder.build(dimensions)
            }
            else ->{
                scopeType = CubeDataScopeType.NONE
                scope = null
            }
        }

        return scopeType to scope
    }

    companion object {
        /**
         * name and calcExpression are registered as not-null fields, while both ranges may be
         * null. Each field is registered with its own numeric id.
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 1501)
        val EXPRESSIONS_FIELD = XSystemFieldContainer.registerNotNullXObjectField("calcExpression", 1502)
        val PRIVATE_CUBE_DATA_SCOPE_FIELD = XSystemFieldContainer.registerXObjectField("privateRange", 1503)
        val PUBLIC_CUBE_DATA_SCOPE_FIELD = XSystemFieldContainer.registerStringField("globalRange", 1504)
        val PRIORITY_FIELD = XSystemFieldContainer.registerIntField("priority", 1505)
    }
}
