package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * A builder that is a view over one XObject.
 */
interface IXObjectView {
    val x: XObject
}
