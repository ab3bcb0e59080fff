package kd.bos.olapServer2.collections

/**
 * A cursor whose current item may be a reused object, so callers copy what they keep.
 */
interface IReferenceIterator<out T> : IIterator {
    val current: T
}
