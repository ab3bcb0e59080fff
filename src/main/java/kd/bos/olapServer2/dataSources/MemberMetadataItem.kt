package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.common.PropertyBag

/**
 * One member of a member command, with its properties and either factors or an expression.
 */
class MemberMetadataItem(name: String) : MetadataItem(name) {
    constructor() : this("")

    var properties: PropertyBag = PropertyBag()

    /**
     * Null when the command gives no factors.
     */
    @JsonProperty("factors")
    var factorsResult: MutableList<AggFactorMetadataItem>? = null

    @get:JsonIgnore
    val factors: MutableList<AggFactorMetadataItem>
        get() = factorsResult ?: mutableListOf()

    var expression: ExpressionMetadataItem? = null
}
