package kd.bos.olapServer2.computingEngine

/**
 * Reusable buffer entry: a row key and its measure value, null for an empty cell.
 */
class MutableKeyValueEntry<K>(override val key: K, override var value: Any?) : Map.Entry<K, Any?>
