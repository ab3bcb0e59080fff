package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * A registered field of an XObject. Its identity is the index, which is unique; names repeat across builders.
 */
open class XField(val name: String, val index: Int, val type: XFieldType, val nullable: Boolean, val defaultValue: Any?) {
    override fun toString(): String = "$name($index)"
}

/**
 * A field whose values are of type T, as returned by XSystemFieldContainer.
 */
class XSystemField<T>(name: String, index: Int, type: XFieldType, nullable: Boolean, defaultValue: T?)
    : XField(name, index, type, nullable, defaultValue)
