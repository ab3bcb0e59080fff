package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

/**
 * One page of the redo log, LSNUtil's page size long: a head (the page's LSN, then the length of
 * the records after the head), then whole records. A record never spans two pages.
 */
class RedoPage(val lsn: Long, val buffer: ByteBuffer) {
    /** The bytes of records after the head. */
    val length: Int
        get() = buffer.getInt(8)

    /**
     * The records of the page, oldest first, each with its head.
     */
    fun records(): List<Pair<RedoRecordHead, IRedoRecord>> {
        val page = buffer.duplicate()
        page.position(HEAD_SIZE)
        val end = HEAD_SIZE + length
        val records = ArrayList<Pair<RedoRecordHead, IRedoRecord>>()
        while (page.position() < end) {
            records.add(RedoRecordHead.readRecord(page, lsn + page.position()))
        }
        return records
    }

    companion object {
        const val HEAD_SIZE = 12

        /**
         * The page at lsn in bytes read from a segment file, or null when those bytes are not a
         * written page of that LSN.
         */
        fun of(lsn: Long, bytes: ByteBuffer): RedoPage? {
            if (bytes.limit() < HEAD_SIZE || bytes.getLong(0) != lsn) return null
            val length = bytes.getInt(8)
            if (length <= 0 || HEAD_SIZE + length > bytes.limit()) return null
            return RedoPage(lsn, bytes)
        }
    }
}
