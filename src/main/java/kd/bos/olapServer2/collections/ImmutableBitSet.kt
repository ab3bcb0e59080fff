package kd.bos.olapServer2.collections

import java.util.BitSet

/**
 * A read-only mask with one bit per dimension.
 */
class ImmutableBitSet private constructor(val size: Int, internal val bits: BitSet) {
    operator fun get(index: Int): Boolean {
        require(index in 0 until size)
        return bits[index]
    }

    companion object {
        fun createWithTrue(size: Int): ImmutableBitSet = ImmutableBitSet(size, BitSet(size).apply { set(0, size) })

        /**
         * Only the given positions are true, e.g. size 4 with [2] gives {2}.
         */
        fun createWithTrue(size: Int, positions: IntArray): ImmutableBitSet =
            ImmutableBitSet(size, BitSet(size).apply { positions.forEach { set(it) } })

        fun createWithFalse(size: Int): ImmutableBitSet = ImmutableBitSet(size, BitSet(size))

        /**
         * Only the given positions are false, the rest true.
         */
        fun createWithFalse(size: Int, positions: IntArray): ImmutableBitSet =
            ImmutableBitSet(size, BitSet(size).apply { set(0, size); positions.forEach { clear(it) } })
    }
}
