package kd.bos.olapServer2.collections

/**
 * A cursor: next() moves to the next item and returns false when there are no more.
 */
interface IIterator {
    fun next(): Boolean
}
