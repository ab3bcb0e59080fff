/*
 * Read-only holder that exposes one value of type T.
 */
package kd.bos.olapServer2.metadata

interface IMetadataPointer<T> {
    val value: T
}
