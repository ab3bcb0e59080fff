package kd.bos.olapServer2.collections.objectModel

/**
 * Wraps the array without copying it and offers no way to change it.
 */
class ImmutableArray<T>(private val items: Array<out T>) : IImmutableCollection<T> {
    override val count: Int
        get() = items.size

    override fun get(index: Int): T = items[index]

    override fun iterator(): Iterator<T> = items.iterator()
}
