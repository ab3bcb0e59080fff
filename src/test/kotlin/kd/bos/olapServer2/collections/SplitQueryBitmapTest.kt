/*
 * Checks that SplitQueryBitmap, joining two bitmaps at a whole-word boundary, answers every query
 * the way the single bitmap it was cut from does. WordBitmap is the reference: an array of 64-bit
 * words that acts as its own index scanner. split gives the first five words to one part and the
 * rest to the other, each part zero everywhere else.
 */
package kd.bos.olapServer2.collections

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.random.Random

class SplitQueryBitmapTest {
    /**
     * Words by global index; words outside the array are 0.
     */
    private class WordBitmap(private val words: LongArray) : IQueryBitmap, IIndexScanner {
        override fun get(index: Long): Long = if (index < words.size) words[index.toInt()] else 0L
        override val indexScanner: IIndexScanner get() = this
        override fun afterValueIsZero(start: Long): Boolean = (start until words.size).all { get(it) == 0L }
        override fun isEmptyValue(index: Long): Boolean = get(index) == 0L
        override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long = run(index, maxEmptyCount, true)
        override fun getNextValidCount(index: Long, maxValidCount: Long): Long = run(index, maxValidCount, false)
        /**
         * Counts how many words from index on, up to max, share the wanted emptiness: for words
         * {0, 3, 0}, index 0 gives 1 empty and index 1 gives 1 valid.
         */
        private fun run(index: Long, max: Long, empty: Boolean): Long {
            var n = 0L
            while (n < max && isEmptyValue(index + n) == empty) n++
            return n
        }
    }

    private val splitWords = 5

    private fun split(words: LongArray): SplitQueryBitmap {
        val first = WordBitmap(LongArray(words.size) { if (it < splitWords) words[it] else 0L })
        val second = WordBitmap(LongArray(words.size) { if (it >= splitWords) words[it] else 0L })
        // The split point is given in bits: 5 words times 64 is 320.
        return SplitQueryBitmap(first, second, splitWords * 64L)
    }

    @Test
    fun splitBitmapAnswersAsTheWholeBitmap() {
        val random = Random(7)
        repeat(20) {
            val words = LongArray(12) { if (random.nextInt(3) == 0) 0L else random.nextLong() }
            val whole = WordBitmap(words)
            val bitmap = split(words)
            val scanner = bitmap.indexScanner
            // Indexes 12 and 13 lie past the 12 words, where both sides must read 0 and count as
            // empty.
            for (i in 0L until 14L) {
                assertEquals(whole.get(i), bitmap.get(i))
                assertEquals(whole.isEmptyValue(i), scanner.isEmptyValue(i))
                for (max in 1L..12L) {
                    assertEquals(whole.getNextEmptyCount(i, max), scanner.getNextEmptyCount(i, max), "empty $i $max")
                    assertEquals(whole.getNextValidCount(i, max), scanner.getNextValidCount(i, max), "valid $i $max")
                }
            }
        }
    }

    @Test
    fun afterValueIsZeroLooksAtBothPartsFromTheStartOnly() {
        assertTrue(split(LongArray(12)).afterValueIsZero(0))
        assertFalse(split(LongArray(12).also { it[3] = 1 }).afterValueIsZero(0))
        assertFalse(split(LongArray(12).also { it[9] = 1 }).afterValueIsZero(0))
        // Only a start of 0 is accepted; any other start throws.
        assertThrows<IllegalArgumentException> { split(LongArray(12)).afterValueIsZero(1) }
    }

    @Test
    fun splitMustBeWholeWords() {
        val words = WordBitmap(LongArray(2))
        // 100 and 65 are not multiples of 64, so both constructors reject them.
        assertThrows<IllegalArgumentException> { SplitQueryBitmap(words, words, 100) }
        assertThrows<IllegalArgumentException> { SplitIndexScanner(words, words, 65) }
    }
}
