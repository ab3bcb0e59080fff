package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

/**
 * Writes records into the page at ctx.currentPage and hands each page to flush when it is full or
 * synced. Thread-safe; flush runs in the caller's thread.
 */
class RedoBuffer(private val ctx: MasterLSNContext, private val flush: (RedoPage) -> Unit) {
    private var page = newPage()

    /** Takes the page being filled after each merge, so that merged records reach the redo file unsynced. */
    var merged: ((RedoPage) -> Unit)? = null

    private fun newPage(): ByteBuffer = ByteBuffer.allocate(LSNUtil.PAGE_SIZE.toInt()).position(RedoPage.HEAD_SIZE)

    /**
     * Appends the records in buffer (whole records, each with its head) and returns the LSN just
     * after them.
     */
    @Synchronized
    fun forceMerge(buffer: ByteBuffer): Long {
        val any = buffer.hasRemaining()
        while (buffer.hasRemaining()) {
            val length = RedoRecordHead.SIZE + buffer.getInt(buffer.position() + RedoRecordHead.BODY_LENGTH_OFFSET)
            require(RedoPage.HEAD_SIZE + length <= page.capacity()) { "a redo record of $length bytes does not fit a page" }
            if (page.remaining() < length) flushPage()
            val record = buffer.slice(buffer.position(), length)
            page.put(record)
            buffer.position(buffer.position() + length)
        }
        if (any && page.position() > RedoPage.HEAD_SIZE) merged?.invoke(currentPage())
        return ctx.currentPage + page.position()
    }

    /**
     * Flushes the current page, even half full, when it holds syncPoint.
     */
    @Synchronized
    fun forceSync(syncPoint: Long) {
        if (syncPoint > ctx.currentPage && page.position() > RedoPage.HEAD_SIZE) flushPage()
    }

    @Synchronized
    fun close() {
        if (page.position() > RedoPage.HEAD_SIZE) flushPage()
    }

    private fun currentPage(): RedoPage {
        page.putLong(0, ctx.currentPage).putInt(8, page.position() - RedoPage.HEAD_SIZE)
        return RedoPage(ctx.currentPage, ByteBuffer.wrap(page.array()))
    }

    private fun flushPage() {
        val lsn = ctx.currentPage
        flush(currentPage())
        page = newPage()
        ctx.flushLSN = lsn
        ctx.currentPage = LSNUtil.nextPageLSN(lsn)
    }
}
