/*
 * Describes one branch of a piecewise expression: a calculation expression, an optional inline
 * scope or the name of a shared scope, and a priority. Jackson binds each part by its JSON name.
 * createBuilder copies them into a PiecewisePairBuilder and turns the expression and the inline
 * scope into builders against the same cube.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.PiecewisePairBuilder

class PiecewisePairMetadataItem @JsonCreator constructor(@JsonProperty("name") name: String)
    : MetadataItem(name) {
    @JsonProperty("calcExpression")
    private var _calcExpression: ExpressionMetadataItem? = null
    @get:JsonIgnore
    @set:JsonIgnore
    var calcExpression: ExpressionMetadataItem
        get() {
            // When unset, each read returns a new EmptyExpressionMetadataItem that is not stored,
            // so the field stays null.
            return _calcExpression ?: EmptyExpressionMetadataItem()
        }
        set(value) {
            _calcExpression = value
        }
    @JsonProperty("scope") var scope: CubeDataScopeItem? = null

    @JsonProperty("referenceScopeName") var referenceScopeName: String? = null

    /**
     * Stays -1 when the JSON has no priority.
     */
    @JsonProperty("priority") var priority: Int = -1

    constructor() : this("")

    fun createBuilder(cubeBuilder: CubeBuilder): PiecewisePairBuilder {
        val builder = PiecewisePairBuilder()
        builder.name = name
        builder.calcExpression = calcExpression.createBuilder(cubeBuilder)
        // The shared scope name is passed on unchanged, while the inline scope becomes a builder
        // only when present and is otherwise null; both may be set, and nothing here checks for
        // that.
        builder.globalRange = referenceScopeName
        builder.privateRange = scope?.createBuilder(cubeBuilder)
        builder.priority = priority
        return builder
    }
}
