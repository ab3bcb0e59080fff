package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One valid set of a valid data rule, given as dimension filters by member name.
 */
class DefaultValidSetItem(name: String) : MetadataItem(name) {
    constructor() : this("")

    @JsonProperty("filters")
    private var _filters: MutableList<DimensionFilterItem>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var filters: MutableList<DimensionFilterItem>
        get() = _filters ?: mutableListOf<DimensionFilterItem>().also { _filters = it }
        set(value) {
            _filters = value
        }
}
