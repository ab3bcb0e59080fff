package kd.bos.olapServer2.replication

/**
 * The master's live LSNs: the page being filled, the last page handed to the flush callback, the
 * next page to write to disk, the end of what slaves acknowledged, and the checkpoint.
 */
class MasterLSNContext(currentPage: Long, checkPoint: Long) {
    @Volatile
    var currentPage: Long = currentPage
        internal set
    @Volatile
    var flushLSN: Long = LSNUtil.prePageLSN(currentPage)
        internal set
    @Volatile
    var nextWritePage: Long = currentPage
    @Volatile
    var lastACKLSN: Long = currentPage
    @Volatile
    var checkPoint: Long = checkPoint

    /**
     * Moves every LSN to lsn, the end of the log found on disk.
     */
    internal fun resetTo(lsn: Long) {
        currentPage = lsn
        flushLSN = LSNUtil.prePageLSN(lsn)
        nextWritePage = lsn
        lastACKLSN = lsn
    }
}
