package kd.bos.olapServer2.collections

/**
 * A read-only bitmap of 64-bit words.
 */
interface IQueryBitmap {
    /**
     * The word at a word index.
     */
    fun get(index: Long): Long

    val indexScanner: IIndexScanner

    /**
     * True when every word from start on is 0.
     */
    fun afterValueIsZero(start: Long): Boolean
}
