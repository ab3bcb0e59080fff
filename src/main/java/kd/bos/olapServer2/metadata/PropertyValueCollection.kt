package kd.bos.olapServer2.metadata

/**
 * Read-only string properties of a cube; a missing property reads as "".
 */
class PropertyValueCollection(private val values: Map<String, String>) : Iterable<Map.Entry<String, String>> {
    operator fun get(name: String): String = values[name] ?: ""

    override fun iterator(): Iterator<Map.Entry<String, String>> = values.entries.iterator()
}
