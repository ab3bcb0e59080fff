package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * A bag of values keyed by registered fields. Child objects sit in XObject fields or in XObjectList fields; the
 * tree is saved with its ids by XObjectSession. A new object has id -1 until the tree is saved.
 */
class XObject(parent: XObject?, val name: String, var id: Int) {
    constructor() : this(null, "", -1)

    var parent: XObject? = parent
        internal set

    private val values = HashMap<Int, Any?>()

    /**
     * A source object parked here by a builder until its content is loaded into child XObjects.
     */
    var attached: Any? = null

    private var ownSession: XObjectSession? = null

    /**
     * The session of the root of this tree, if it was opened by one.
     */
    var session: XObjectSession?
        get() = parent?.session ?: ownSession
        set(value) {
            ownSession = value
        }

    fun getValue(field: XField): Any? {
        val value = getValueWithNull(field)
        if (value == null && !field.nullable) throw IllegalStateException("field $field of XObject $id has no value")
        return value
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(field: XSystemField<T>): T = getValue(field as XField) as T

    fun getValueWithNull(field: XField): Any? {
        if (values.containsKey(field.index)) return values[field.index]
        if (field.type == XFieldType.XObjectList) return XObjectList(this).also { values[field.index] = it }
        return field.defaultValue
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValueWithNull(field: XSystemField<T>): T? = getValueWithNull(field as XField) as T?

    fun setValue(field: XField, value: Any?) {
        if (value is XObject) value.parent = this
        values[field.index] = value
    }

    internal fun setRawValue(index: Int, value: Any?) {
        values[index] = value
    }

    internal val rawValues: Map<Int, Any?> get() = values

    override fun toString(): String = "XObject[$id]"

    companion object {
        /**
         * Gives x the id of the object it is copied from, then runs the copy.
         */
        fun loading(x: XObject, id: Int, action: () -> Unit) {
            x.id = id
            action()
        }
    }
}
