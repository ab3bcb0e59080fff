/*
 * Set of ints over a java.util.HashSet; add and remove return whether the set actually changed.
 */
package kd.bos.olapServer2.collections

class IntHashSet {
    private val items = HashSet<Int>()

    val size: Int
        get() = items.size

    fun add(value: Int): Boolean = items.add(value)

    fun remove(value: Int): Boolean = items.remove(value)

    fun contains(value: Int): Boolean = items.contains(value)
}
