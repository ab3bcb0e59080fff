package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.ILongConverter
import java.math.BigInteger

/**
 * Mixed-radix packing of a key into a long. Each entry of ranges is [min, max] (a range) or [v]
 * (a fixed value that adds nothing to x and that toY gives back). The first range dimension is the
 * lowest digit: x = sum of (y[i] - min[i]) * carry[i], carry[i] being the product of the sizes of
 * the range dimensions before i.
 */
class LongConverter(private val ranges: Array<IntArray>) : ILongConverter<IntArray> {
    private val carry = LongArray(ranges.size)
    private val sizes = LongArray(ranges.size)

    /**
     * The largest x, the product of the range sizes less one.
     */
    val maxValue: BigInteger

    init {
        var c = 1L
        var product = BigInteger.ONE
        for (i in ranges.indices) {
            val range = ranges[i]
            require(range.size == 1 || range.size == 2)
            if (range.size == 2) {
                require(range[0] <= range[1])
                sizes[i] = range[1].toLong() - range[0] + 1
                carry[i] = c
                c *= sizes[i]
                product = product.multiply(BigInteger.valueOf(sizes[i]))
            }
        }
        maxValue = product.subtract(BigInteger.ONE)
    }

    override fun toX(y: IntArray): Long {
        var x = 0L
        for (i in ranges.indices) {
            if (sizes[i] != 0L) {
                x += LongConverterSimd.getValue(y[i], ranges[i][0], carry[i])
            }
        }
        return x
    }

    override fun toY(x: Long): IntArray {
        val y = IntArray(ranges.size)
        for (i in ranges.indices) {
            val range = ranges[i]
            y[i] = if (sizes[i] == 0L) range[0] else ((x / carry[i]) % sizes[i] + range[0]).toInt()
        }
        return y
    }

    fun toY(x: Int): IntArray = toY(x.toLong())

    override val max: Long
        get() = maxValue.toLong()
}
