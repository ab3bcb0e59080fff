package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator

/**
 * Moves with source and builds a new current item from each of its rows.
 */
class MapIterator<T>(private val source: IIterator, private val transform: () -> T) : IReferenceIterator<T> {
    private var _current: T? = null

    @Suppress("UNCHECKED_CAST")
    override val current: T
        get() = _current as T

    override fun next(): Boolean {
        if (!source.next()) return false
        _current = transform()
        return true
    }
}
