/*
 * Holds the pairs of a piecewise expression as read from JSON and turns them into a
 * PiecewiseExpressionUnitBuilder for a cube. Jackson reads and writes the private backing field
 * under "piecewisePairs", while code uses the non-null property. createBuilder walks the pairs in
 * list order and adds each pair's builder to the unit builder's expressions.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder

class PiecewiseExpressionMetadataItem : ExpressionMetadataItem {
    @JsonProperty("piecewisePairs")
    private var _piecewisePairs: MutableList<PiecewisePairMetadataItem>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var piecewisePairs: MutableList<PiecewisePairMetadataItem>
        get() {
            // The new empty list is stored back in the field, so pairs added through the getter
            // are kept and are serialized later.
            return _piecewisePairs ?: run {
                _piecewisePairs = mutableListOf()
                return _piecewisePairs!!
            }
        }
        set(value) {
            _piecewisePairs = value
        }

    constructor() : this("")

    constructor(name: String) : super(name)

    override fun createBuilder(cubeBuilder: CubeBuilder): ExpressionUnitBuilder {
        val builder = PiecewiseExpressionUnitBuilder()
        // An empty list gives a builder with no expressions; list order is kept.
        for (pair in piecewisePairs)
            builder.expressions.add(pair.createBuilder(cubeBuilder))
        return builder
    }
}
