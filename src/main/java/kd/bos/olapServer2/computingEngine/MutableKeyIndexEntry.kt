package kd.bos.olapServer2.computingEngine

/**
 * Reusable buffer entry: a row key and its row index.
 */
class MutableKeyIndexEntry<K>(val key: K, var value: Long)
