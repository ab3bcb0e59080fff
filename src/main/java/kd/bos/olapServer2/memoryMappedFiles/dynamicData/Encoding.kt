package kd.bos.olapServer2.memoryMappedFiles.dynamicData

import java.math.BigDecimal
import java.io.DataInput
import java.io.DataOutput
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * Encodes measure values for redo records and segment files. A decimal with a scale of 0 to 15
 * and an unscaled value that fits in 27 signed bits becomes a 31-bit int (scale in the top 4
 * bits); every other value becomes bytes led by a type tag.
 */
class Encoding {
    /**
     * The 31-bit form of value, or -1 when value needs the byte form.
     */
    fun encodeToInt(value: Any): Int {
        if (value !is BigDecimal || value.scale() !in 0..MAX_INT_SCALE) return -1
        val unscaled = value.unscaledValue()
        if (unscaled.bitLength() >= INT_VALUE_BITS) return -1
        return (value.scale() shl INT_VALUE_BITS) or (unscaled.toInt() and INT_VALUE_MASK)
    }

    fun decode(value: Int): Any? {
        val scale = value ushr INT_VALUE_BITS
        val unscaled = (value shl (32 - INT_VALUE_BITS)) shr (32 - INT_VALUE_BITS)
        return BigDecimal.valueOf(unscaled.toLong(), scale)
    }

    fun encode(value: Any): ByteArray {
        return when (value) {
            is BigDecimal -> {
                val unscaled = value.unscaledValue().toByteArray()
                ByteBuffer.allocate(5 + unscaled.size).put(DECIMAL).putInt(value.scale()).put(unscaled).array()
            }
            is String -> byteArrayOf(STRING) + value.toByteArray(Charsets.UTF_8)
            is Long, is Int -> ByteBuffer.allocate(9).put(LONG).putLong((value as Number).toLong()).array()
            is Double -> ByteBuffer.allocate(9).put(DOUBLE).putDouble(value).array()
            is Boolean -> byteArrayOf(BOOLEAN, if (value) 1 else 0)
            else -> throw IllegalArgumentException("cannot encode ${value.javaClass.name}")
        }
    }

    fun decode(bytes: ByteArray, length: Int): Any? {
        val buffer = ByteBuffer.wrap(bytes, 0, length)
        return when (val tag = buffer.get()) {
            DECIMAL -> {
                val scale = buffer.int
                BigDecimal(BigInteger(bytes, 5, length - 5), scale)
            }
            STRING -> String(bytes, 1, length - 1, Charsets.UTF_8)
            LONG -> buffer.long
            DOUBLE -> buffer.double
            BOOLEAN -> buffer.get() != 0.toByte()
            else -> throw IllegalArgumentException("unknown value tag $tag")
        }
    }

    /**
     * Writes value as the length of its bytes (0 for null), then the bytes.
     */
    fun write(out: DataOutput, value: Any?) {
        val bytes = if (value == null) ByteArray(0) else encode(value)
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    fun read(input: DataInput): Any? {
        val bytes = ByteArray(input.readInt())
        input.readFully(bytes)
        return if (bytes.isEmpty()) null else decode(bytes, bytes.size)
    }

    private companion object {
        const val INT_VALUE_BITS = 27
        const val INT_VALUE_MASK = (1 shl INT_VALUE_BITS) - 1
        const val MAX_INT_SCALE = 15
        const val DECIMAL: Byte = 1
        const val STRING: Byte = 2
        const val LONG: Byte = 3
        const val DOUBLE: Byte = 4
        const val BOOLEAN: Byte = 5
    }
}
