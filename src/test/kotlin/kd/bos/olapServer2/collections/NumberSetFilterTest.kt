/*
 * Checks NumberSetFilter against a plain Set over the probe values 0 to 399: membership, its
 * reverse, and the 64-bit masks that the white-list and black-list filters return for a batch,
 * where bit i stands for probes[start + i]. The value cases push the filter through its different
 * ways of holding values, once with a static count of 100 and once with 0.
 */
package kd.bos.olapServer2.collections

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NumberSetFilterTest {
    private val probes = IntArray(400) { it }

    /**
     * Builds the mask the filter must return: values {5, 9} from start 0 set bits 5 and 9, giving
     * 0x220.
     */
    private fun expectedMask(values: Set<Int>, start: Int, size: Int): Long {
        var mask = 0L
        for (i in 0 until size) if (probes[start + i] in values) mask = mask or (1L shl i)
        return mask
    }

    @Test
    fun matchesExactlyTheAddedValuesInEveryRepresentation() {
        // one value, two, one word, bitmap, hash set, bitmap plus hash set, and a word grown past 64;
        // with a static count of 0 every value is past the bitmap
        val cases = listOf(
            listOf(5), listOf(5, 9), listOf(5, 9, 63, 5), listOf(5, 100, 127), listOf(200, 300, 399),
            listOf(5, 100, 300), listOf(1, 2, 3, 100), listOf(1, 2, 3, 250), listOf(250, 260, 270, 10)
        )
        for (staticCount in listOf(100, 0)) for (case in cases) {
            val filter = NumberSetFilter(staticCount)
            case.forEach { filter.add(it) }
            val values = case.toSet()
            for (v in probes) {
                assertEquals(v in values, filter[v], "$case at $v")
                assertEquals(v !in values, filter.getReverse(v), "$case at $v")
            }
            // Starts 0, 37, 74 and so on up to 333 keep every 64-value batch inside the 400
            // probes.
            for (start in 0 until probes.size - 64 step 37) {
                assertEquals(expectedMask(values, start, 64), filter.getWhiteListFilter().match(probes, start, 64), "$case from $start")
            }
            assertFalse(filter.isEmpty())
        }
    }

    @Test
    fun emptyFilterMatchesNothingAndBlackListInvertsTheLowBits() {
        val filter = NumberSetFilter(0)
        assertTrue(filter.isEmpty())
        assertEquals(0L, filter.getWhiteListFilter().match(probes, 0, 64))
        filter.add(3)
        filter.add(66)
        val black = filter.getBlackListFilter()
        assertFalse(black.match(66))
        assertTrue(black.match(2))
        // Only the low 10 bits are compared, since a batch of 10 fills no more than bits 0 to 9.
        assertEquals(expectedMask(setOf(3, 66), 60, 10).inv() and 0x3ffL, black.match(probes, 60, 10) and 0x3ffL)
    }

    @Test
    fun valuesOf64OrMoreDoNotAliasTheWord() {
        val filter = NumberSetFilter(64)
        listOf(6, 7, 8).forEach { filter.add(it) }
        // 70 is 6 plus 64, so a value held in a 64-bit word must not show up again 64 places
        // later.
        assertFalse(filter[70])
        assertEquals(0L, filter.getWhiteListFilter().match(intArrayOf(70, 71, 72, 134), 0, 4))
    }

    @Test
    fun rejectsNegativeValuesAndBatchesOverflowingTheArrayOr64() {
        val filter = NumberSetFilter(10)
        assertThrows<IllegalArgumentException> { filter.add(-1) }
        // A batch longer than 64, or one running past the array end (390 + 20 > 400), must throw.
        assertThrows<IllegalArgumentException> { filter.getWhiteListFilter().match(probes, 0, 65) }
        assertThrows<IllegalArgumentException> { filter.getWhiteListFilter().match(probes, 390, 20) }
    }
}
