/*
 * Fixed-size bit set over java.util.BitSet, one bit per dimension. Every index must lie in [0,
 * size), or require throws IllegalArgumentException. copyFrom and and also require an operand of
 * the same size.
 */
package kd.bos.olapServer2.collections

import java.util.BitSet

/**
 * A fixed-size bit set, one bit per dimension.
 */
class MutableBitSet private constructor(val size: Int) {
    private val bits = BitSet(size)

    fun isEmpty(): Boolean = bits.isEmpty

    fun copyFrom(other: MutableBitSet) {
        require(other.size == size)
        // Cleared first, so after the OR the bits equal other's exactly instead of being merged
        // with the old ones.
        bits.clear()
        bits.or(other.bits)
    }

    fun setTrue(index: Int) {
        require(index in 0 until size)
        bits.set(index)
    }

    fun setFalse(index: Int) {
        require(index in 0 until size)
        bits.clear(index)
    }

    operator fun get(index: Int): Boolean {
        require(index in 0 until size)
        return bits[index]
    }

    /**
     * Clears the bits that are false in mask.
     */
    fun and(mask: ImmutableBitSet) {
        require(mask.size == size)
        bits.and(mask.bits)
    }

    companion object {
        fun create(size: Int): MutableBitSet = MutableBitSet(size)
    }
}
