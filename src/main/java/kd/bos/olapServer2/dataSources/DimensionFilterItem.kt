package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A dimension name and the names of its chosen members.
 */
class DimensionFilterItem @JsonCreator constructor(
    @JsonProperty("name") var name: String,
    @JsonProperty("values") var values: MutableList<String>
) {
    override fun toString(): String = "$name$values"
}
