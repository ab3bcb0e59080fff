package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.replication.IRedoRecord
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.RedoRecordHead
import kd.bos.olapServer2.replication.WritedRedoFile

/**
 * Reads the redo records written to disk between startLsn and endLsn newest first. Each record goes
 * to mapper with its head; the records mapper returns, other than null, are the items.
 */
class UndoRecordIterator(
    private val redoPath: String,
    private val startLsn: Long,
    private val endLsn: Long,
    private val mapper: (IRedoRecord, RedoRecordHead) -> IRedoRecord?
) : Iterator<IRedoRecord> {
    // the page holding the last LSN before endLsn
    private var pageLsn = if (endLsn <= 0) -1L else endLsn - 1 - Math.floorMod(endLsn - 1, LSNUtil.PAGE_SIZE)
    private val pending = ArrayDeque<IRedoRecord>()

    override fun hasNext(): Boolean {
        while (pending.isEmpty() && pageLsn >= 0 && LSNUtil.nextPageLSN(pageLsn) > startLsn) {
            val page = WritedRedoFile.readPage(redoPath, pageLsn)
            pageLsn = LSNUtil.prePageLSN(pageLsn)
            // a page not on disk (deleted or never written) ends the walk
            if (page == null) {
                pageLsn = -1L
                break
            }
            for ((head, record) in page.records().asReversed()) {
                if (head.lsn >= startLsn && head.lsn < endLsn) mapper(record, head)?.let { pending.addLast(it) }
            }
        }
        return pending.isNotEmpty()
    }

    override fun next(): IRedoRecord {
        if (!hasNext()) throw NoSuchElementException()
        return pending.removeFirst()
    }
}
