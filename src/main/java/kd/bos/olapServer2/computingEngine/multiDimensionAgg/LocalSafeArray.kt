/*
 * Wraps an array that may be shared with the caller and removes items copy-on-write. A removal
 * from the middle first copies the items into a private cache, then marks the slot with emptyItem,
 * compared by identity. Removing the last slot only shrinks size. Reading items compacts the
 * marked slots, so the first size entries are live and any later entries are stale.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

internal class LocalSafeArray<T>(initArray: Array<T>, private val emptyItem: T) {
    private var _items: Array<T> = initArray

    val size: Int get() = _size
    private var _size: Int = initArray.size

    private var _localCache: Array<T> = initArray

    val items: Array<T>
        get() = clearUp()

    // fills removed slots with items taken from the end and shrinks the size
    private fun clearUp(): Array<T> {
        // Only the cache can hold marks, so a shared array is returned as it is. Example:
        // [a,E,b,E] with size 4 compacts to [a,b,b,E] with size 2.
        if (_items === _localCache && _size > 0) {
            val initSize = _size
            for (i in 0 until initSize) {
                if (i >= _size) {
                    break
                }

                if (_items[i] === emptyItem) {
                    // This lowers _size for each slot it scans, including the live one it returns,
                    // because that item moves into slot i.
                    val lastItemIndex = resetLastIndex(i, _size)

                    // -1 means every slot from i to the end was empty, and _size is now i.
                    if (lastItemIndex == -1) {
                        break
                    }

                    _items[i] = _items[lastItemIndex]
                }
            }
        }

        return _items
    }

    private fun resetLastIndex(startIndex: Int, endIndex: Int): Int {
        var lastItemIndex = -1
        for (i in endIndex - 1 downTo startIndex) {
            --_size
            if (_items[i] !== emptyItem) {
                lastItemIndex = i
                break
            }
        }
        return lastItemIndex
    }

    fun reset(newArray: Array<T>) {
        // The cache is kept, so the next middle removal copies from the new array.
        _items = newArray
        _size = newArray.size
    }

    fun removeAt(index: Int) {
        require(!(index < 0 || index >= _size))
        val lastIndex = _size - 1
        if (index < lastIndex) {
            // copy into the local cache before marking, so the shared array stays untouched
            if (_items !== _localCache) {
                // The cache grows only when it is too small; otherwise it is reused, and any slots
                // past _items.size stay stale.
                if (_localCache.size < _items.size) {
                    _localCache = _items.copyOf()
                } else {
                    _items.copyInto(_localCache)
                }
                _items = _localCache
            }
            
            _items[index] = emptyItem
        } else {
            _size--
        }
    }

    fun clear() {
        // The slots are kept; only the count is dropped.
        _size = 0
    }

    companion object {
        inline fun <reified T> create(emptyItem: T): LocalSafeArray<T> {
            return LocalSafeArray(arrayOfNulls<T>(0) as Array<T>, emptyItem)
        }
    }
}
