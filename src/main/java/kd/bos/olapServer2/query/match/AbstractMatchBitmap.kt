/*
 * Holds matched positions in four kinds. Full and Empty are shared singletons with no bits, while
 * StoredFull and Match carry a BitSet. and and or decide first by kind, and clone and combine
 * BitSets only when both sides hold bits, so neither input is changed. create turns an empty
 * BitSet into EmptyBitmap.
 */
package kd.bos.olapServer2.query.match

import java.util.BitSet
import kd.bos.olapServer2.metadata.Dimension

/**
 * An immutable set of bits of one of the kinds of MatchBitmapType.
 */
abstract class AbstractMatchBitmap {
    abstract val matchBitmapType: MatchBitmapType

    abstract fun nextSetBit(fromIndex: Int): Int

    abstract fun isMark(index: Int): Boolean

    /**
     * Full is the identity and Empty absorbs. A StoredFull side gives way to the other side, and
     * two StoredFull sides intersect their bits: {1,2} and {2,3} gives StoredFull {2}.
     */
    fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
        return when {
            matchBitmapType == MatchBitmapType.Full -> other
            other.matchBitmapType == MatchBitmapType.Full -> this
            matchBitmapType == MatchBitmapType.Empty || other.matchBitmapType == MatchBitmapType.Empty -> EmptyBitmap
            matchBitmapType == MatchBitmapType.StoredFull && other.matchBitmapType == MatchBitmapType.StoredFull ->
                createStoredFullBitmap(combine(other, BitSet::and))
            matchBitmapType == MatchBitmapType.StoredFull -> other
            other.matchBitmapType == MatchBitmapType.StoredFull -> this
            else -> create(combine(other, BitSet::and))
        }
    }

    /**
     * Full absorbs and Empty is the identity. Two Match sides give Match, and any StoredFull side
     * makes the union StoredFull.
     */
    fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
        return when {
            matchBitmapType == MatchBitmapType.Full || other.matchBitmapType == MatchBitmapType.Empty -> this
            other.matchBitmapType == MatchBitmapType.Full || matchBitmapType == MatchBitmapType.Empty -> other
            matchBitmapType == MatchBitmapType.Match && other.matchBitmapType == MatchBitmapType.Match ->
                create(combine(other, BitSet::or))
            else -> createStoredFullBitmap(combine(other, BitSet::or))
        }
    }

    /**
     * Reached only when both sides are BitsMatchBitmap, because the branches above send every Full
     * and Empty case elsewhere. This side's bits are cloned, so neither input changes.
     */
    private fun combine(other: AbstractMatchBitmap, op: BitSet.(BitSet) -> Unit): BitSet {
        val bits = (this as BitsMatchBitmap).bits.clone() as BitSet
        bits.op((other as BitsMatchBitmap).bits)
        return bits
    }

    private class FullMatchBitmap : AbstractMatchBitmap() {
        override val matchBitmapType: MatchBitmapType
            get() = MatchBitmapType.Full

        /**
         * Every index counts as set, so the next set bit is fromIndex itself.
         */
        override fun nextSetBit(fromIndex: Int): Int = fromIndex

        override fun isMark(index: Int): Boolean = true
    }

    private class EmptyMatchBitmap : AbstractMatchBitmap() {
        override val matchBitmapType: MatchBitmapType
            get() = MatchBitmapType.Empty

        /**
         * Returns -1, the same result BitSet.nextSetBit gives when no bit follows.
         */
        override fun nextSetBit(fromIndex: Int): Int = -1

        override fun isMark(index: Int): Boolean = false
    }

    private class BitsMatchBitmap(override val matchBitmapType: MatchBitmapType, val bits: BitSet) : AbstractMatchBitmap() {
        override fun nextSetBit(fromIndex: Int): Int = bits.nextSetBit(fromIndex)

        /**
         * The guard is needed because BitSet.get throws on a negative index.
         */
        override fun isMark(index: Int): Boolean = index >= 0 && bits.get(index)
    }

    companion object {
        val FullBitmap: AbstractMatchBitmap = FullMatchBitmap()

        val EmptyBitmap: AbstractMatchBitmap = EmptyMatchBitmap()

        /**
         * A StoredFull bitmap with no explicit bits.
         */
        val storedFullBitmap: AbstractMatchBitmap = BitsMatchBitmap(MatchBitmapType.StoredFull, BitSet())

        fun createFullBitmap(): AbstractMatchBitmap = FullBitmap

        fun createStoredFullBitmap(bits: BitSet): AbstractMatchBitmap = BitsMatchBitmap(MatchBitmapType.StoredFull, bits)

        /**
         * An empty set of bits gives EmptyBitmap.
         */
        fun create(bits: BitSet): AbstractMatchBitmap {
            return if (bits.isEmpty) EmptyBitmap else BitsMatchBitmap(MatchBitmapType.Match, bits)
        }

        /**
         * Bitmaps are immutable and already minimal, so there is nothing to narrow.
         */
        fun optimize(bitmap: AbstractMatchBitmap, dimension: Dimension): AbstractMatchBitmap = bitmap
    }
}
