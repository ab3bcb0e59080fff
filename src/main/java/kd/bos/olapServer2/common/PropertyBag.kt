/*
 * String-to-string bags that Jackson reads and writes as a flat JSON object. The read-only base
 * gives lookups and named settings, and PropertyBag adds the setter that JSON reading fills.
 */
package kd.bos.olapServer2.common

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * A read-only string to string bag, read and written as a flat JSON object.
 */
open class ImmutablePropertyBag() {
    protected val items = LinkedHashMap<String, String>()

    constructor(map: Map<String, String>) : this() {
        items.putAll(map)
    }

    operator fun get(key: String): String? = items[key]

    operator fun contains(key: String): Boolean = items.containsKey(key)

    /**
     * JsonAnyGetter writes each entry as a top-level field of the object, not as a nested map.
     */
    @JsonAnyGetter
    protected fun jsonItems(): Map<String, String> = items

    @get:JsonIgnore
    val entries: Set<Map.Entry<String, String>>
        get() = items.entries

    @get:JsonIgnore
    val storageType: String?
        get() = this["storageType"]

    @get:JsonIgnore
    val aggShieldRule: String
        get() = this["aggShieldRule"] ?: ""

    override fun toString(): String = items.toString()
}

class PropertyBag : ImmutablePropertyBag() {
    /**
     * JsonAnySetter sends every JSON field here, so deserialising a bag fills items.
     */
    @JsonAnySetter
    operator fun set(key: String, value: String) {
        items[key] = value
    }
}
