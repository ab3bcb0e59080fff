/*
 * Presents two index scanners as one over a single index range. Indexes below the split go to the
 * first scanner and the rest to the second, and both receive the indexes unshifted. The split is
 * given in bits and must be a multiple of 64, but it is compared with indexes as a count of 64-bit
 * words.
 */
package kd.bos.olapServer2.collections

class SplitIndexScanner(
    private val firstScanner: IIndexScanner, private val secondScanner: IIndexScanner,
    splitBitCount: Long
) : IIndexScanner {
    private val splitCount: Long

    init {
        this.splitCount = splitBitCount shr 6
        require((this.splitCount shl 6) == splitBitCount)
    }

    override fun isEmptyValue(index: Long): Boolean {
        return if (index < splitCount)
            firstScanner.isEmptyValue(index)
        else
            secondScanner.isEmptyValue(index)
    }

    /**
     * Counts a run that may cross the split. The first scanner is asked only up to the split, and
     * only if its part is empty to the end does the second continue from splitCount with the
     * leftover budget. With a split of 10 words, index 8 and max 5, the first is asked for 2; if
     * those are empty, the second is asked for 3 starting at 10.
     */
    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        val firstRemain = splitCount - index
        if (firstRemain >= maxEmptyCount) {
            val emptyCount = firstScanner.getNextEmptyCount(index, maxEmptyCount)
            return Math.min(maxEmptyCount, emptyCount)
        } else if (index < splitCount) { // firstRemain < maxEmptyCount
            val firstCount = firstScanner.getNextEmptyCount(index, firstRemain)
            if (firstCount >= firstRemain) {
                val secondCount =
                    secondScanner.getNextEmptyCount(splitCount, maxEmptyCount - firstRemain)
                return firstRemain + secondCount
            } else {
                return firstCount
            }
        } else { // index >= splitCount && firstRemain < maxEmptyCount;
            return secondScanner.getNextEmptyCount(index, maxEmptyCount)
        }
    }

    /**
     * Uses the same crossing rule as getNextEmptyCount, but for runs of valid entries.
     */
    override fun getNextValidCount(index: Long, maxValidCount: Long): Long {
        val firstRemain = splitCount - index
        if (firstRemain >= maxValidCount) {
            val validCount = firstScanner.getNextValidCount(index, maxValidCount)
            return Math.min(maxValidCount, validCount)
        } else if (index < splitCount) { // firstRemain < maxValidCount
            val firstCount = firstScanner.getNextValidCount(index, firstRemain)
            if (firstCount >= firstRemain) {
                val secondCount =
                    secondScanner.getNextValidCount(splitCount, maxValidCount - firstRemain)
                return firstRemain + secondCount
            } else {
                return firstCount
            }
        } else { // index >= splitCount && firstRemain < maxValidCount;
            return secondScanner.getNextValidCount(index, maxValidCount)
        }
    }
}
