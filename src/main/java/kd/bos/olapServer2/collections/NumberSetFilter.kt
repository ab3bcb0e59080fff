/*
 * Keeps a growing set of non-negative ints and answers membership either for one value or for up
 * to 64 values at once as a bit mask. NumberSetFilter holds one AbstractNumberSetFilter, and each
 * add replaces it with whatever that representation returns. The set moves from no elements, to
 * one, to two, and then to a single word, a bitmap sized by the rounded static count, a hash set,
 * or a bitmap and hash set split at that count. Representations that can absorb a value change in
 * place and return themselves; the others build a new object and copy their values into it.
 * Readers get the current object directly, or wrapped so that every answer is inverted.
 */
package kd.bos.olapServer2.collections

// 在 [0, 63] 范围内的数字，使用一个 long 值 (word) 来进行过滤；
// 具有一定密度的数字，使用 bitmap 来记录；
// 其他则使用 hashset 来记录。
class NumberSetFilter(staticCount: Int) {
    private val _staticCount: Int
    private var _current: AbstractNumberSetFilter

    init {
        require(staticCount >= 0)

        // Rounds up to a whole number of 64-bit words so the bitmap's words line up with the
        // static range. For example, 100 becomes ((99 / 64) + 1) * 64 = 128. A count of 0 stays 0,
        // and then no BitSetFilter is ever created.
        _staticCount = if (staticCount == 0) 0 else (((staticCount - 1) / 64) + 1) * 64
        // isEmpty relies on this starting type; any add moves away from it, and no path leads back
        // to it.
        _current = AlwaysFalseFilter(_staticCount)
    }

    fun add(index: Int) {
        require(index >= 0)

        // Each representation decides whether it can hold the value. The returned object, possibly
        // a new one, must be stored here or the value is lost.
        _current = _current.add(index)
    }

    operator fun get(index: Int): Boolean = _current.match(index)

    fun getReverse(index: Int): Boolean = !_current.match(index)

    /**
     * Returns the live representation object, not a copy. Later adds show up in it only while add
     * keeps returning the same object; a switch of representation leaves the returned object
     * behind.
     */
    fun getWhiteListFilter(): INumberSetFilter {
        return _current
    }

    fun getBlackListFilter(): INumberSetFilter {
        // The wrapper captures the representation at call time, so the same switching rule as for
        // getWhiteListFilter applies.
        return ReverseNumberSetFilter(_current)
    }

    fun isEmpty(): Boolean {
        return (this._current is AlwaysFalseFilter)
    }

    private class ReverseNumberSetFilter(private val numberSetFilter: INumberSetFilter) : INumberSetFilter {
        override fun match(value: Int): Boolean {
            return !numberSetFilter.match(value)
        }

        /**
         * Bit i of the inner mask covers values[start + i]. Inverting all 64 bits also sets the
         * bits at positions size and above, so only the low size bits carry meaning: size 3 with
         * an inner mask of 0b010 yields ...11101.
         */
        override fun match(values: IntArray, start: Int, size: Int): Long {
            return numberSetFilter.match(values, start, size).inv()
        }
    }

    private abstract class AbstractNumberSetFilter(val staticCount: Int) : INumberSetFilter {
        abstract fun add(index: Int): AbstractNumberSetFilter

        /**
         * Checks bounds once for every representation. Bit i of the result answers values[start +
         * i], so at most 64 values fit in one Long, and the subclasses' matchCore loops can index
         * without their own checks.
         */
        final override fun match(values: IntArray, start: Int, size: Int): Long {
            require((start + size <= values.size && size <= 64))
            return matchCore(values, start, size)
        }

        protected abstract fun matchCore(values: IntArray, start: Int, size: Int): Long
    }

    private class AlwaysFalseFilter(staticCount: Int) : AbstractNumberSetFilter(staticCount) {
        override fun match(value: Int): Boolean {
            return false
        }

        override fun matchCore(values: IntArray, start: Int, size: Int): Long {
            return 0
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            return OneElementFilter(index, staticCount)
        }
    }

    private class OneElementFilter(private val item: Int, staticCount: Int) :
        AbstractNumberSetFilter(staticCount) {
        override fun match(value: Int): Boolean {
            return value == item
        }

        override fun matchCore(values: IntArray, start: Int, size: Int): Long {
            var flag: Long = 0
            for (i in 0..<size) {
                if (values[start + i] == item) {
                    flag = flag or (1L shl i)
                }
            }
            return flag
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            // A duplicate add keeps the one-element form.
            if (match(index)) {
                return this
            }

            return TwoElementFilter(item, index, staticCount)
        }
    }

    private class TwoElementFilter(
        private val first: Int, private val second: Int,
        staticCount: Int
    ) : AbstractNumberSetFilter(staticCount) {
        override fun match(value: Int): Boolean {
            return value == first || value == second
        }

        override fun matchCore(values: IntArray, start: Int, size: Int): Long {
            var flag: Long = 0
            for (i in 0..<size) {
                if ((values[start + i]) == first || (values[start + i]) == second) {
                    flag = flag or (1L shl i)
                }
            }
            return flag
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            if (match(index)) {
                return this
            }

            // Picks the most compact form that can hold all three values. For example, with
            // staticCount 128 and the values 10, 200 and 5, they are neither all below 64, nor all
            // below 128, nor all at or above 128. They therefore go to a DynamicFilter, with 10
            // and 5 in the bitmap and 200 in the hash set.
            if ((first < 64 && second < 64 && index < 64)) {
                val filter = Int64Filter(staticCount)
                filter.set(first, true)
                filter.set(second, true)
                filter.set(index, true)

                return filter
            } else if ((first < staticCount && second < staticCount && index < staticCount)) {
                val result = BitSetFilter(staticCount)
                result.set(first, true)
                result.set(second, true)
                result.set(index, true)

                return result
            } else if ((first >= staticCount && second >= staticCount && index >= staticCount)) {
                val result = HashSetFilter(staticCount)
                result.set(first, true)
                result.set(second, true)
                result.set(index, true)

                return result
            } else {
                val result = DynamicFilter(BitSetFilter(staticCount), HashSetFilter(staticCount), staticCount)
                result.set(first, true)
                result.set(second, true)
                result.set(index, true)

                return result
            }
        }
    }

    private class Int64Filter(staticCount: Int) : AbstractNumberSetFilter(staticCount) {
        private var word: Long = 0L

        override fun match(value: Int): Boolean {
            // The bound is tested first because the JVM uses only the low 6 bits of a Long shift
            // count; without the test, 65 would read bit 1.
            return value < 64 && ((word and (1L shl value)) != 0L)
        }

        override fun matchCore(values: IntArray, start: Int, size: Int): Long {
            var flag: Long = 0
            for (i in 0..<size) {
                val value = values[start + i]
                if (value < 64) {
                    // Moves the tested bit down to position 0, then up to position i of the
                    // result.
                    flag = flag or (((this.word shr (value)) and 1L) shl i)
                }
            }
            return flag
        }

        fun set(index: Int, value: Boolean) {
            require(index >= 0 && index < 64)
            word = if (value) {
                word or (1L shl index)
            } else {
                word and (1L shl index).inv()
            }
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            if (index < 64) {
                set(index, true)
                return this
            } else if (index < staticCount) {
                // staticCount is a positive multiple of 64 here, so the word becomes the bitmap's
                // first word unchanged and still covers 0 to 63.
                val filter = BitSetFilter(staticCount, word)
                filter.set(index, true)
                return filter
            } else if (staticCount == 0) {
                // With no bitmap part, the word's values go to the hash set with the new one.
                val hashSetFilter = HashSetFilter(staticCount)
                for (i in 0..<64) if (match(i)) hashSetFilter.set(i, true)
                hashSetFilter.set(index, true)
                return hashSetFilter
            } else {
                // index is at or beyond a non-zero static count, so the word's values stay in the
                // bitmap and only the new value goes to the hash set.
                val filter = BitSetFilter(staticCount, word)

                val hashSetFilter = HashSetFilter(staticCount)
                hashSetFilter.set(index, true)

                return DynamicFilter(filter, hashSetFilter, staticCount)
            }
        }
    }

    private class BitSetFilter(count: Int) : AbstractNumberSetFilter(count) {
        private val words: LongArray

        init {
            // One Long per 64 positions: a count of 128 gives wordIndex(127) + 1 = 2 words.
            words = LongArray(wordIndex(count - 1) + 1)
        }

        constructor(count: Int, firstWord: Long) : this(count) {
            words[0] = firstWord
        }

        override fun match(value: Int): Boolean {
            val wordIndex: Int = wordIndex(value)
            // Values past the last word are absent. Within a word, shl keeps only the low 6 bits
            // of value, so 70 tests bit 6 of word 1.
            return wordIndex < words.size && ((words[wordIndex] and (1L shl value)) != 0L)
        }

        override fun matchCore(values: IntArray, start: Int, size: Int): Long {
            var flag: Long = 0
            for (i in 0..<size) {
                val value = values[start + i]
                val wordIndex: Int = wordIndex(value)
                if (wordIndex < words.size) {
                    flag = flag or (((this.words[wordIndex] shr value) and 1L) shl i)
                }
            }
            return flag
        }

         fun set(index: Int, value: Boolean) {
            require(index >= 0 && index < this.staticCount)
            val wordIndex = wordIndex(index)
            if (value) {
                words[wordIndex] = words[wordIndex] or (1L shl index)
            } else {
                words[wordIndex] = words[wordIndex] and (1L shl index).inv()
            }
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            // A value at or beyond the static count goes to a new hash set joined with this
            // bitmap, which is reused rather than copied.
            if (index < staticCount) {
                set(index, true)
                return this
            } else {
                val result = HashSetFilter(staticCount)
                result.set(index, true)

                return DynamicFilter(this, result, staticCount)
            }
        }

        companion object {
            private const val ADDRESS_BITS_PER_WORD = 6

            private fun wordIndex(bitIndex: Int): Int {
                return bitIndex shr ADDRESS_BITS_PER_WORD
            }
        }
    }

    private class HashSetFilter(staticCount: Int) : AbstractNumberSetFilter(staticCount) {
        private val _items: IntHashSet = IntHashSet()

        override fun match(value: Int): Boolean {
            return _items.contains(value)
        }

        override fun matchCore(values: IntArray, start: Int, size: Int): Long {
            var flag: Long = 0
            for (i in 0..<size) {
                val value = values[start + i]
                if (_items.contains(value)) {
                    flag = flag or (1L shl i)
                }
            }

            return flag
        }

        fun set(index: Int, value: Boolean) {
            if (value) {
                _items.add(index)
            } else {
                _items.remove(index)
            }
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            // Every value this class puts in a hash set is at or above the static count, so a
            // fresh bitmap for the new value never overlaps this set's values.
            if (index < staticCount) {
                val result = BitSetFilter(staticCount)
                result.set(index, true)

                return DynamicFilter(result, this, staticCount)
            } else {
                set(index, true)
                return this
            }
        }
    }

    private class DynamicFilter(
        private val bitSetFilter: BitSetFilter, private val hashSetFilter: HashSetFilter,
        staticCount: Int
    ) : AbstractNumberSetFilter(staticCount) {
        override fun match(value: Int): Boolean {
            // Routing by the bitmap's static count matches how set and the builders split values,
            // so each value is looked up only in the part that can hold it.
            return if ((value < bitSetFilter.staticCount)) bitSetFilter.match(value) else hashSetFilter.match(value)
        }

        override fun matchCore(values: IntArray, start: Int, size: Int): Long {
            var flag: Long = 0
            for (i in 0..<size) {
                val value = values[start + i]
                if (match(value)) {
                    flag = flag or (1L shl i)
                }
            }
            return flag
        }

        fun set(index: Int, value: Boolean) {
            if (index < bitSetFilter.staticCount) {
                bitSetFilter.set(index, value)
            } else {
                hashSetFilter.set(index, value)
            }
        }

        /**
         * Every value has a home here, so this representation is final and add never replaces it.
         */
        override fun add(index: Int): AbstractNumberSetFilter {
            set(index, true)

            return this
        }
    }
}
