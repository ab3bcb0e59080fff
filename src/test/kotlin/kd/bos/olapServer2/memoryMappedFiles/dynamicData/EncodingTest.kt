/*
 * Checks that Encoding keeps small decimals in a compact int form and falls back to tagged bytes
 * for anything else. Both forms must decode to equal values with the same scale.
 */
package kd.bos.olapServer2.memoryMappedFiles.dynamicData

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.math.BigDecimal

class EncodingTest {
    private val encoding = Encoding()

    @Test
    fun smallDecimalsRoundTripThroughTheRedoIntForm() {
        // The set holds zeros of different scales, a scale of 15 and the two ends of the int form;
        // the next test shows that one past each end falls back to bytes.
        val values = listOf("0", "0.00", "-1", "12.345", "-67108864", "67108863", "0.000000000000001", "-3.5")
        for (text in values) {
            val value = BigDecimal(text)
            val encoded = encoding.encodeToInt(value)
            // the redo record sets the top bit, so that 0 stays free for null
            val stored = encoded or Int.MIN_VALUE
            assertNotEquals(0, stored)
            // Masking off the top bit gives back the int that encodeToInt returned, which holds
            // only while that bit was clear.
            val decoded = encoding.decode(stored and 0x7fffffff) as BigDecimal
            assertEquals(value, decoded, text)
            assertEquals(value.scale(), decoded.scale(), text)
        }
    }

    @Test
    fun valuesOutsideTheIntFormUseBytes() {
        // These are one past each end of the int form, a scale of 16, a negative scale and thirty
        // digits, then values that are not decimals at all.
        val values = listOf<Any>(
            BigDecimal("67108864"), BigDecimal("-67108865"), BigDecimal("1.0000000000000000"), BigDecimal("1E+3"),
            BigDecimal("123456789012345678901234567890.5"), "文本", 42L, 2.5, true
        )
        for (value in values) {
            if (value is BigDecimal) assertEquals(-1, encoding.encodeToInt(value), value.toString())
            val bytes = encoding.encode(value) + byteArrayOf(9, 9)
            // only the first length bytes belong to the value
            assertEquals(value, encoding.decode(bytes, bytes.size - 2))
        }
        // A value that is not a decimal has no int form either.
        assertEquals(-1, encoding.encodeToInt("1"))
    }

    @Test
    fun unknownTypesAndTagsAreRefused() {
        assertThrows<IllegalArgumentException> { encoding.encode(Any()) }
        // A leading tag of 99 is not one that Encoding knows.
        assertThrows<IllegalArgumentException> { encoding.decode(byteArrayOf(99), 1) }
    }
}
