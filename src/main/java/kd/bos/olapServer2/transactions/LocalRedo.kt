package kd.bos.olapServer2.transactions

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer2.replication.RedoRecordHead
import kd.bos.olapServer2.replication.RedoRecordMeasureHead
import kd.bos.olapServer2.replication.RedoType
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * The redo records of one transaction, kept until forceMerge hands them to the master's log.
 * Records are coded as DMLRecordV2 and DDLRecord read them.
 */
class LocalRedo(val master: ReplicationMaster) {
    private var buffer = ByteBuffer.allocate(4096)
    private val encoding = Encoding()

    /** The log LSN just after the records merged last; -1 before the first merge. */
    var lastLsn = -1L
        private set

    /** The log LSN where the first merged records start; -1 before the first merge. */
    var firstLsn = -1L
        private set

    @Synchronized
    fun addInsertRecord(tid: Long, cubeId: Int, partitionId: Int, key: IDimensionKeys, values: IMeasureValues, rowIndex: Long) {
        val measures = encodeMeasures(values, true)
        val body = ByteBuffer.allocate(12 + 4 * key.count + measures.size)
        body.putInt(partitionId).putLong(rowIndex)
        for (i in 0 until key.count) body.putInt(key[i])
        body.put(measures)
        addRecord(RedoRecordHead(RedoType.INSERT, cubeId, tid), body)
    }

    @Synchronized
    fun addUpdateRecord(tid: Long, cubeId: Int, partitionId: Int, rowIndex: Long, values: IMeasureValues, undoTid: Long, undoValues: IMeasureValues?) {
        addChange(RedoType.UPDATE, tid, cubeId, partitionId, rowIndex, values, undoTid, undoValues)
    }

    @Synchronized
    fun addCompensationRecord(tid: Long, cubeId: Int, partitionId: Int, rowIndex: Long, values: IMeasureValues, undoTid: Long) {
        addChange(RedoType.Compensation, tid, cubeId, partitionId, rowIndex, values, undoTid, null)
    }

    /**
     * Logs a metadata command's JSON in fragments that fit a page; the last one is flagged.
     */
    @Synchronized
    fun addMetadataRecord(tid: Long, cubeId: Int, command: String, isOlapLevel: Boolean) {
        val bytes = command.toByteArray(Charsets.UTF_8)
        var start = 0
        do {
            val end = minOf(bytes.size, start + FRAGMENT_SIZE)
            val flags = (if (end == bytes.size) 1 else 0) or (if (isOlapLevel) 2 else 0)
            val body = ByteBuffer.allocate(1 + end - start).put(flags.toByte()).put(bytes, start, end - start)
            addRecord(RedoRecordHead(RedoType.METADATA, cubeId, tid), body)
            start = end
        } while (start < bytes.size)
    }

    /**
     * Marks the transaction finished (committed, or rolled back by compensation records).
     */
    @Synchronized
    fun addTranStatusRecord(tid: Long, cubeId: Int) {
        addRecord(RedoRecordHead(RedoType.TranStatus, cubeId, tid), ByteBuffer.allocate(0))
    }

    /**
     * Hands the records kept so far to the master's log and returns the LSN after them.
     */
    @Synchronized
    fun forceMerge(): Long {
        if (buffer.position() > 0) {
            buffer.flip()
            val start = master.forceMerge(buffer.slice(0, 0))
            lastLsn = master.forceMerge(buffer)
            if (firstLsn < 0) firstLsn = start
            buffer.clear()
        }
        return lastLsn
    }

    /**
     * Commit: logs the end of the transaction, merges and waits until the slaves have the records.
     */
    fun commit(tid: Long, cubeId: Int) {
        addTranStatusRecord(tid, cubeId)
        master.syncSlaves(forceMerge())
    }

    /**
     * Abort: gives the rows this transaction wrote their values from before it, read back from the
     * redo on disk, and logs the transaction finished.
     */
    fun rollback(cube: CubeWorkspace, tid: Long) {
        val lsn = forceMerge()
        if (lsn < 0) return
        master.syncSlaves(lsn)
        OlapRollbackExecutor.rollback(cube, tid, this, firstLsn, master.currentLSNContext.currentPage)
    }

    private fun addChange(type: RedoType, tid: Long, cubeId: Int, partitionId: Int, rowIndex: Long, values: IMeasureValues, undoTid: Long, undoValues: IMeasureValues?) {
        val measures = encodeMeasures(values, false)
        val undoMeasures = if (undoValues != null) encodeMeasures(undoValues, true) else ByteArray(0)
        val body = ByteBuffer.allocate(22 + measures.size + undoMeasures.size)
        // the short after rowIndex is where undoTid starts
        body.putInt(partitionId).putLong(rowIndex).putShort((14 + measures.size).toShort()).put(measures)
        body.putLong(undoTid).put(undoMeasures)
        addRecord(RedoRecordHead(type, cubeId, tid), body)
    }

    /**
     * One measure head and payload per measure; with all false, undefined measures are left out.
     * null is the int 0, an int value has its top bit set so that it is never 0.
     */
    private fun encodeMeasures(values: IMeasureValues, all: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        val body = DataOutputStream(out)
        for (i in 0 until values.count) {
            val v = values[i]
            if (v === undefined && !all) continue
            val intValue = if (v == null || v === undefined) 0 else encoding.encodeToInt(v)
            if (intValue != -1) {
                body.writeShort(RedoRecordMeasureHead.encode(i, 4, true).toInt())
                body.writeInt(if (v == null || v === undefined) 0 else intValue or Int.MIN_VALUE)
            } else {
                val bytes = encoding.encode(v!!)
                body.writeShort(RedoRecordMeasureHead.encode(i, bytes.size, false).toInt())
                body.write(bytes)
            }
        }
        return out.toByteArray()
    }

    private fun addRecord(head: RedoRecordHead, body: ByteBuffer) {
        val length = RedoRecordHead.SIZE + body.position()
        if (buffer.remaining() < length) {
            val bigger = ByteBuffer.allocate(maxOf(buffer.capacity() * 2, buffer.position() + length))
            buffer.flip()
            bigger.put(buffer)
            buffer = bigger
        }
        head.write(buffer, body.position())
        buffer.put(body.array(), 0, body.position())
    }

    companion object {
        /** The most bytes of a metadata command in one record. */
        const val FRAGMENT_SIZE = 1024
    }
}
