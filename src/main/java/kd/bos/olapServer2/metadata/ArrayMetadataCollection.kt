/*
 * Keeps named metadata in an array in the given order plus a NamedMap for lookup by name;
 * subclasses supply only the parent name used in the not-found message.
 */
package kd.bos.olapServer2.metadata

/**
 * A fixed array of metadata objects with case-insensitive lookup by name.
 */
abstract class ArrayMetadataCollection<T : NamedMetadata>(protected val elements: Array<T>, private val nameMap: NamedMap<T>) : Iterable<T> {

    /**
     * Sizes the map to the array and adds each element in order.
     */
    constructor(elements: Array<T>) : this(elements, NamedMap<T>(elements.size).apply { elements.forEach { add(it) } })

    open val count: Int
        get() = elements.size

    open operator fun get(index: Int): T = elements[index]

    operator fun get(name: String): T {
        // Unlike tryGet, a missing name throws here.
        return nameMap.tryGet(name) ?: throw RuntimeException("does not exist \"$name\" in ${getParentName()}")
    }

    fun tryGet(name: String): T? = nameMap.tryGet(name)

    operator fun contains(name: String): Boolean = nameMap.contains(name)

    override fun iterator(): Iterator<T> = elements.iterator()

    open fun getNames(): Iterator<String> = elements.map { it.name }.iterator()

    protected abstract fun getParentName(): String
}
