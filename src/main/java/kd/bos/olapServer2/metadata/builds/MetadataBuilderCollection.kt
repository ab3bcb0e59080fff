package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.tools.Res

/**
 * A live view over one XObjectList: each element is its XObject wrapped by creator. Named items (INamedBuilder)
 * are matched by name, ignoring case.
 */
open class MetadataBuilderCollection<T : IXObjectView>(
    protected val items: XObjectList,
    private val creator: (XObject) -> T
) : AbstractMutableCollection<T>() {

    /**
     * Names the owner of this collection in messages.
     */
    open val parentName: String get() = ""

    override val size: Int get() = items.size

    override fun iterator(): MutableIterator<T> {
        val source = items.iterator()
        return object : MutableIterator<T> {
            override fun hasNext(): Boolean = source.hasNext()
            override fun next(): T = creator(source.next())
            override fun remove() {
                source.remove()
                onChanged()
            }
        }
    }

    operator fun get(index: Int): T = creator(items[index])

    operator fun get(name: String): T =
        tryGet(name) ?: throw Res.getRuntimeException(Res.MetadataBuilderCollectionException_1, parentName, name)

    open fun tryGet(name: String): T? = firstOrNull { isNamed(it, name) }

    fun contains(name: String?): Boolean = name != null && tryGet(name) != null

    fun remove(name: String): Boolean {
        val item = tryGet(name) ?: return false
        items.remove(item.x)
        onChanged()
        return true
    }

    override fun add(element: T): Boolean {
        if (element is INamedBuilder) onAdding(element.name, element)
        items.add(element.x)
        onChanged()
        return true
    }

    /**
     * Adds a new item with this name and returns it.
     */
    fun add(name: String): T {
        val item = creator(XObject())
        (item as INamedBuilder).name = name
        add(item)
        return item
    }

    /**
     * Runs before a named item is added; a name already present is refused.
     */
    protected open fun onAdding(name: String, newItem: T) {
        if (contains(name)) throw Res.getRuntimeException(Res.MetadataBuilderCollectionException_2, parentName, name)
    }

    protected open fun onChanged() {}

    protected open fun isNamed(item: T, name: String): Boolean =
        (item as? INamedBuilder)?.name.equals(name, true)
}
