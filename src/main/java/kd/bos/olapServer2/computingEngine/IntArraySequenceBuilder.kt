/*
 * Enumerates a nested loop over a key array. Each index gets a range, one value or an explicit
 * list, and build snapshots those slots into an iterator that rewrites the shared target array on
 * every next. A caller that keeps a combination must copy it before the next call.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IIterator

/**
 * Enumerates every combination of the values set per index, writing each into target on next().
 * The last index varies fastest, in ascending order. Settings persist between builds.
 */
class IntArraySequenceBuilder(private val target: IntArray) {
    private val values = arrayOfNulls<IntArray>(target.size)

    fun setRangeValue(index: Int, min: Int, max: Int) {
        // An inverted range gives an empty slot. For example, min 2 and max 4 give [2,3,4], while
        // min 4 and max 2 give [].
        values[index] = if (max < min) IntArray(0) else IntArray(max - min + 1) { min + it }
    }

    fun setFixedValue(index: Int, value: Int) {
        values[index] = intArrayOf(value)
    }

    fun setArrayValue(index: Int, values: IntArray) {
        this.values[index] = values
    }

    fun build(): IIterator {
        val slots = Array(target.size) { values[it] ?: throw IllegalStateException("value $it is not set") }
        return SequenceIterator(target, slots)
    }

    private class SequenceIterator(private val target: IntArray, private val slots: Array<IntArray>) : IIterator {
        private val cursor = IntArray(slots.size)
        private var started = false
        /**
         * A single empty slot means no combination exists, so next returns false straight away.
         */
        private var ended = slots.any { it.isEmpty() }

        override fun next(): Boolean {
            if (ended) return false
            if (!started) {
                started = true
                for (i in slots.indices) target[i] = slots[i][0]
                return true
            }
            // This is an odometer step: a slot that overflows resets to its first value and
            // carries to the index on its left. For slots [0,1] and [5,6] the order is (0,5),
            // (0,6), (1,5), (1,6).
            for (i in slots.indices.reversed()) {
                if (++cursor[i] < slots[i].size) {
                    target[i] = slots[i][cursor[i]]
                    return true
                }
                cursor[i] = 0
                target[i] = slots[i][0]
            }
            ended = true
            return false
        }
    }
}
