/*
 * Keys items by their name upper-cased with Locale.ROOT, so lookups ignore case and do not change
 * with the default locale. Only NamedMetadata and INamedBuilder items have a name it can read; any
 * other item throws.
 */
package kd.bos.olapServer2.metadata

import java.util.Locale

import kd.bos.olapServer2.metadata.builds.INamedBuilder

/**
 * Case-insensitive map of metadata objects or builders by name.
 */
class NamedMap<T : Any>(capacity: Int) {
    private val map = HashMap<String, T>(capacity)

    private fun keyOf(name: String): String = name.uppercase(Locale.ROOT)

    private fun nameOf(item: T): String {
        return when (item) {
            is NamedMetadata -> item.name
            is INamedBuilder -> item.name
            else -> throw IllegalArgumentException(item.toString())
        }
    }

    fun add(item: T) {
        if (!tryAdd(item)) {
            throw IllegalArgumentException("duplicate name \"${nameOf(item)}\"")
        }
    }

    fun tryAdd(item: T): Boolean {
        // putIfAbsent keeps the first item under a name and returns false on a clash, so "Sales"
        // after "SALES" is rejected.
        return map.putIfAbsent(keyOf(nameOf(item)), item) == null
    }

    fun tryGet(name: String): T? = map[keyOf(name)]

    operator fun contains(name: String): Boolean = map.containsKey(keyOf(name))
}
