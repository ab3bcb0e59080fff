/*
 * Checks LongConverter, which packs one value per dimension range into a single long key and
 * unpacks it. The check compares it with LongConverterSimd, built from per-range multipliers,
 * positions and minimums, over every key for zero to eight ranges. It also checks that maxValue
 * reports a BigInteger past Long range and that mismatched array lengths are refused.
 */
package kd.bos.olapServer2.memoryMappedFiles

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.math.BigInteger

class LongConverterSimdTest {
    @Test
    fun simdPacksAsLongConverterForEveryDimensionCount() {
        for (rangeCount in 0..8) {
            // a fixed dimension in front, then ranges [d, d + 2 + d % 2]
            val ranges = arrayOf(intArrayOf(4)) + Array(rangeCount) { intArrayOf(it, it + 2 + it % 2) }
            val converter = LongConverter(ranges)
            // Positions start at 1 because slot 0 of the input belongs to the fixed dimension.
            val positions = IntArray(rangeCount) { it + 1 }
            val mins = IntArray(rangeCount) { it }
            val carry = LongArray(rangeCount)
            var c = 1L
            // Each multiplier is the product of the earlier range sizes 3, 4, 3 and so on; for
            // three ranges carry is 1, 3, 12 and c ends at 36, so the first range varies fastest.
            for (i in 0 until rangeCount) { carry[i] = c; c *= 3 + i % 2 }
            val simd = LongConverterSimd.create(carry, positions, mins, converter)

            // max is the key count less one; with no ranges c stays 1 and the only key is 0.
            assertEquals(c - 1, converter.max)
            assertEquals(converter.max, simd.max)
            for (x in 0..converter.max) {
                val y = converter.toY(x)
                assertEquals(4, y[0])
                assertTrue((1..rangeCount).all { y[it] in ranges[it][0]..ranges[it][1] })
                assertEquals(x, converter.toX(y))
                // the fixed dimension's input is ignored
                y[0] = -1
                assertEquals(x, simd.toX(y), "$rangeCount dims at $x")
                assertArrayEquals(converter.toY(x), simd.toY(x))
            }
        }
    }

    @Test
    fun maxValueShowsWhenTheKeysNoLongerFitALong() {
        val wide = intArrayOf(0, Int.MAX_VALUE - 1)
        val converter = LongConverter(arrayOf(wide, wide, wide))
        // Each range holds Int.MAX_VALUE values, so the key count is that number cubed, about
        // 9.9e27, far past Long.MAX_VALUE.
        assertEquals(BigInteger.valueOf(Int.MAX_VALUE.toLong()).pow(3) - BigInteger.ONE, converter.maxValue)
        assertTrue(converter.maxValue > Long.MAX_VALUE.toBigInteger())
    }

    @Test
    fun simdRejectsMismatchedLengths() {
        val converter = LongConverter(arrayOf(intArrayOf(0, 3)))
        assertThrows<IllegalArgumentException> {
            // Two multipliers, one position and two minimums do not match each other.
            LongConverterSimd.create(longArrayOf(1, 4), intArrayOf(0), intArrayOf(0, 0), converter)
        }
    }
}
