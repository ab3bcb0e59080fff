package kd.bos.olapServer2.collections

/**
 * An int to V map for member positions: keys below the split go to an array, the rest to a hash
 * map.
 */
class SplitIntHashMap<V> private constructor(private val splitCount: Int) {
    private val small = arrayOfNulls<Any?>(splitCount)
    private val large = HashMap<Int, V>()

    @Suppress("UNCHECKED_CAST")
    operator fun get(key: Int): V? = if (key in 0 until splitCount) small[key] as V? else large[key]

    operator fun set(key: Int, value: V) {
        if (key in 0 until splitCount) small[key] = value else large[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun foreach(action: (Int, V) -> Unit) {
        for (i in small.indices) {
            val v = small[i]
            if (v != null) action(i, v as V)
        }
        for ((k, v) in large) action(k, v)
    }

    companion object {
        fun <V> create(): SplitIntHashMap<V> = SplitIntHashMap(1024)
    }
}
