package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * An ordered list of child XObjects. Adding or setting a child makes owner its parent.
 */
class XObjectList(val owner: XObject) : ArrayList<XObject>() {
    override fun add(element: XObject): Boolean {
        element.parent = owner
        return super.add(element)
    }

    override fun add(index: Int, element: XObject) {
        element.parent = owner
        super.add(index, element)
    }

    override fun set(index: Int, element: XObject): XObject {
        element.parent = owner
        return super.set(index, element)
    }

    override fun addAll(elements: Collection<XObject>): Boolean {
        elements.forEach { it.parent = owner }
        return super.addAll(elements)
    }
}
