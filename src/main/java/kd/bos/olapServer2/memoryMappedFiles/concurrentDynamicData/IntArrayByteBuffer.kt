package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.nio.ByteBuffer
import java.nio.IntBuffer

/**
 * An int view over a byte array, 4 big-endian bytes per int; writes go through to the bytes.
 */
class IntArrayByteBuffer(bytes: ByteArray) {
    private val ints: IntBuffer = ByteBuffer.wrap(bytes).asIntBuffer()

    val isEmpty: Boolean = bytes.isEmpty()

    operator fun get(index: Int): Int = ints.get(index)

    operator fun set(index: Int, value: Int) {
        ints.put(index, value)
    }

    fun copyOfRange(from: Int, to: Int): IntArray = IntArray(to - from) { ints.get(from + it) }
}
