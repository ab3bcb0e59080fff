/*
 * Keeps one process-wide map from field index to field. Each typed helper fixes the field type,
 * the nullability and the default value, then calls register, which refuses an index already in
 * use. The field is built once at registration and handed back for the caller to hold.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.util.UUID

/**
 * The registry of all XObject fields, keyed by index.
 */
object XSystemFieldContainer {
    private val fields = HashMap<Int, XField>()

    /**
     * Synchronized so the duplicate check and the put happen as one step, and two threads cannot
     * both claim the same index.
     */
    @Synchronized
    fun <T> register(name: String, index: Int, type: XFieldType, nullable: Boolean, defaultValue: T?): XSystemField<T> {
        // A reused index fails with IllegalArgumentException, and the message names the field that
        // already holds it.
        require(!fields.containsKey(index)) { "XField index $index is already registered by ${fields[index]}" }
        val field = XSystemField(name, index, type, nullable, defaultValue)
        fields[index] = field
        return field
    }

    /**
     * Not nullable; when no default is passed it defaults to the empty string.
     */
    fun registerNotNullStringField(name: String, index: Int, defaultValue: String = ""): XSystemField<String> =
        register(name, index, XFieldType.String, false, defaultValue)

    fun registerStringField(name: String, index: Int): XSystemField<String> =
        register(name, index, XFieldType.String, true, null)

    fun registerBooleanField(name: String, index: Int): XSystemField<Boolean> =
        register(name, index, XFieldType.Boolean, false, false)

    fun registerIntField(name: String, index: Int): XSystemField<Int> =
        register(name, index, XFieldType.Int32, false, 0)

    fun registerUUIDField(name: String, index: Int, defaultValue: UUID): XSystemField<UUID> =
        register(name, index, XFieldType.UUID, false, defaultValue)

    fun registerByteArrayField(name: String, index: Int): XSystemField<ByteArray> =
        register(name, index, XFieldType.ByteArray, false, ByteArray(0))

    fun registerXObjectField(name: String, index: Int): XSystemField<XObject> =
        register(name, index, XFieldType.XObject, true, null)

    /**
     * Differs from registerXObjectField only in the nullable flag; both pass null as the default.
     */
    fun registerNotNullXObjectField(name: String, index: Int): XSystemField<XObject> =
        register(name, index, XFieldType.XObject, false, null)

    fun registerXObjectListField(name: String, index: Int): XSystemField<XObjectList> =
        register(name, index, XFieldType.XObjectList, false, null)
}
