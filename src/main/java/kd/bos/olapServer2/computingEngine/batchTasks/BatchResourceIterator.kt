package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.selects.IQueryReader

/**
 * Reads the reader's rows in batches into a reused buffer: fill copies the current row into a
 * buffer item. The reader is not closed here.
 */
class BatchResourceIterator<T>(
    private val reader: IQueryReader,
    private val buffer: Array<T>,
    private val fill: (IQueryReader, T, Int) -> Unit
) : IReferenceIterator<T> {
    private var _size = 0
    private var _index = 0
    private var _ended = false

    override val current: T
        get() = buffer[_index - 1]

    override fun next(): Boolean {
        if (_index >= _size) {
            if (_ended) return false
            _size = 0
            _index = 0
            while (_size < buffer.size) {
                if (!reader.next()) {
                    _ended = true
                    break
                }
                fill(reader, buffer[_size], _size)
                _size++
            }
            if (_size == 0) return false
        }
        _index++
        return true
    }
}
