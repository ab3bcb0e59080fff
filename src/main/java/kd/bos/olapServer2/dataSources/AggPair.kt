package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One right-hand term of an aggregation: a member name and its operator ("+", "-", "*", "/", or "~" to ignore).
 */
class AggPair @JsonCreator constructor(
    @JsonProperty("name") var name: String,
    @JsonProperty("aggOprt") var aggOprt: String
) {
    override fun toString(): String = "$aggOprt$name"
}
