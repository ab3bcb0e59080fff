package kd.bos.olapServer2.collections

/**
 * Called by a key to row dictionary after a row is inserted or updated.
 */
interface IMutableDictionaryObserver<K, V> {
    fun onAdded(addIndex: Long, key: K, value: V)

    fun onUpdated(updateIndex: Long, key: K, value: V)
}
