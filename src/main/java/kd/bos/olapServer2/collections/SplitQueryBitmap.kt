/*
 * Joins two query bitmaps at a 64-aligned bit count, serving word indexes below splitCount / 64
 * from the first and the rest from the second, with indexes unshifted.
 */
package kd.bos.olapServer2.collections

class SplitQueryBitmap(
    private val firstQueryBitmap: IQueryBitmap,
    private val secondQueryBitmap: IQueryBitmap, private val splitCount: Long
) : IQueryBitmap {
    private val longCount: Long

    init {
        this.longCount = splitCount shr 6
        require((this.longCount shl 6) == splitCount)
    }

    override fun get(index: Long): Long {
        if (index < longCount) {
            return firstQueryBitmap.get(index)
        } else {
            return secondQueryBitmap.get(index)
        }
    }

    /**
     * Builds a new combined scanner on each access, using the same split in bits.
     */
    override val indexScanner: IIndexScanner
        get() = SplitIndexScanner(
            firstQueryBitmap.indexScanner, secondQueryBitmap.indexScanner,
            splitCount
        )

    override fun afterValueIsZero(start: Long): Boolean {
        require(start == 0L)
        // start must be 0. The whole range is zero only if the first bitmap is zero from 0 and the
        // second from longCount, its first word.
        return firstQueryBitmap.afterValueIsZero(0) &&
                secondQueryBitmap.afterValueIsZero(longCount)
    }
}
