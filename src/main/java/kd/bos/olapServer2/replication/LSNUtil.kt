package kd.bos.olapServer2.replication

/**
 * LSN arithmetic. An LSN is a byte offset in one endless log, cut into pages of PAGE_SIZE bytes and
 * into segment files of SEGMENT_SIZE bytes; -1 means none.
 */
object LSNUtil {
    @Volatile
    var PAGE_SIZE = 8192L
        private set
    @Volatile
    var SEGMENT_SIZE = PAGE_SIZE * 8192L
        private set

    /**
     * Sets the page size and the pages per segment file, from the replication settings.
     */
    fun setSizes(pageSize: Long, pagesPerFile: Long) {
        require(pageSize >= 1024 && pagesPerFile >= 1) { "redo pages must have 1024 bytes or more, segments one page or more" }
        PAGE_SIZE = pageSize
        SEGMENT_SIZE = pageSize * pagesPerFile
    }

    fun nextPageLSN(lsn: Long): Long = lsn + PAGE_SIZE

    fun prePageLSN(lsn: Long): Long = lsn - PAGE_SIZE

    /**
     * The LSN where the segment file holding lsn starts.
     */
    fun fileLSN(lsn: Long): Long = lsn - Math.floorMod(lsn, SEGMENT_SIZE)

    /**
     * The start of the segment n files before the one holding lsn, or -1 when there is none.
     */
    fun prevNFileLSN(lsn: Long, n: Long): Long {
        val result = fileLSN(lsn) - n * SEGMENT_SIZE
        return if (result < 0) -1L else result
    }

    /**
     * The segment file name, fixed width so that names sort as their LSNs, e.g.
     * 00000000000067108864.redo.
     */
    fun getFileName(fileLsn: Long): String = String.format("%020d.redo", fileLsn)

    /**
     * The LSN of a recovery backup file name without its extension: the number after the last '_'.
     */
    fun getLsnByBackupFileName(nameWithoutExt: String): Long = nameWithoutExt.substringAfterLast('_').toLong()
}
