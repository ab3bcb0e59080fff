package kd.bos.olapServer2.collections

/**
 * Scans a bitmap of 64-bit words by global word index.
 */
interface IIndexScanner {
    /**
     * True when the word at index is 0.
     */
    fun isEmptyValue(index: Long): Boolean

    /**
     * The length of the run of empty words from index, capped at maxEmptyCount.
     */
    fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long

    /**
     * The length of the run of non-empty words from index, capped at maxValidCount.
     */
    fun getNextValidCount(index: Long, maxValidCount: Long): Long
}
