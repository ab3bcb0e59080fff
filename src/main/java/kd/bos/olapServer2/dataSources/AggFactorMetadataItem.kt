/*
 * Maps a factor between its JSON form, which stores the operator as one character, and
 * AggFactorBuilder, which holds the AggOperators value; createBuilder and from convert each way.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.builds.AggFactorBuilder

/**
 * One factor of an aggregation: the factor member's name, an optional id and the operator character.
 */
class AggFactorMetadataItem(name: String) : MetadataItem(name) {
    constructor() : this("")

    var id: String? = null

    var operator: Char = AggOperators.PLUS.code

    /**
     * Not serialized, since operator already carries it; resolved again from the character on each
     * read.
     */
    @get:JsonIgnore
    val aggOperator: AggOperators get() = AggOperators.getOperator(operator)

    fun createBuilder(): AggFactorBuilder {
        val builder = AggFactorBuilder()
        builder.name = name
        builder.id = id
        builder.aggOperator = aggOperator
        return builder
    }

    companion object {
        fun from(factor: AggFactorBuilder): AggFactorMetadataItem = AggFactorMetadataItem(factor.name).also {
            it.id = factor.id
            it.operator = factor.aggOperator.code
        }
    }
}
