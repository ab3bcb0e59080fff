/*
 * Describes an aggregate expression as JSON metadata and turns it into an AggExpressionUnitBuilder
 * with one factor builder per listed factor, in list order.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder

/**
 * An aggregation of factor members, each with its operator.
 */
class AggExpressionMetadataItem(name: String) : ExpressionMetadataItem(name) {
    constructor() : this("")

    /**
     * Written as "factors"; stays null until read through factors or set.
     */
    @JsonProperty("factors")
    private var _factors: MutableList<AggFactorMetadataItem>? = null

    /**
     * Hidden from JSON so the list is written once; reading it creates and keeps an empty list
     * when none was given.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var factors: MutableList<AggFactorMetadataItem>
        get() = _factors ?: mutableListOf<AggFactorMetadataItem>().also { _factors = it }
        set(value) {
            _factors = value
        }

    /**
     * Factor names are checked later, against the members of the target's dimension.
     */
    override fun createBuilder(cubeBuilder: CubeBuilder): ExpressionUnitBuilder {
        val builder = AggExpressionUnitBuilder()
        // An empty factor list gives a builder with no factors.
        for (factor in factors) builder.factors.add(factor.createBuilder())
        return builder
    }
}
