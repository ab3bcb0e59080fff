package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * How the XObject store and its JSON file handle the value of a field.
 */
enum class XFieldType {
    Boolean,
    Int32,
    String,
    UUID,
    ByteArray,
    XObject,
    XObjectList
}
