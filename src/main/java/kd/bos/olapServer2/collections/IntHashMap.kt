/*
 * Int-keyed map over a java.util.HashMap; get returns null for an absent key.
 */
package kd.bos.olapServer2.collections

class IntHashMap<V>(capacity: Int) {
    private val items = HashMap<Int, V>(capacity)

    operator fun get(key: Int): V? = items[key]

    operator fun set(key: Int, value: V) {
        items[key] = value
    }
}
