package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.replication.IDMLRecord
import kd.bos.olapServer2.replication.OlapLogger
import kd.bos.olapServer2.replication.RedoType
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.WritedRedoFile
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * After recovery, rolls back the transactions that logged rows between the checkpoint and the end
 * of the log but never finished (no TranStatus record), newest first.
 */
class OlapRollbackExecutor(private val olapWorkspace: OlapWorkspace, private val master: ReplicationMaster) {
    fun execute() {
        val startLsn = master.currentLSNContext.checkPoint
        val endLsn = master.currentLSNContext.currentPage
        // where each unfinished transaction's records start; a TranStatus record finishes the
        // records of its tid before it (a tid can come again after a restart)
        val unfinished = LinkedHashMap<Pair<Int, Long>, Long>()
        for (page in WritedRedoFile.readPages(master.transactionContext.redoPath, startLsn, endLsn)) {
            for ((head, record) in page.records()) {
                val key = Pair(record.cubeId, record.tid)
                if (record is IDMLRecord && key !in unfinished) unfinished[key] = head.lsn
                if (record.redoType == RedoType.TranStatus) unfinished.remove(key)
            }
        }
        for ((key, firstLsn) in unfinished.entries.reversed()) {
            val cube = olapWorkspace.tryGetCubeWorkspace(key.first) ?: continue
            OlapLogger.info("rolling back transaction {} of cube {}", key.second, cube.metadata.name)
            rollback(cube, key.second, master.transactionContext.createLocalRedo(), firstLsn, endLsn)
        }
    }

    companion object {
        /**
         * Gives the rows that transaction tid wrote between startLsn and endLsn, and that no later
         * transaction changed, their values from before it, newest change first; then logs the
         * transaction finished. The stored totals of dynamicCalcAndStored members come back by
         * their own records, so no plugin observes the rollback.
         */
        fun rollback(cube: CubeWorkspace, tid: Long, localRedo: LocalRedo, startLsn: Long, endLsn: Long) {
            val cubeId = cube.cubeId
            val records = UndoRecordIterator(localRedo.master.transactionContext.redoPath, startLsn, endLsn) { record, _ ->
                if (record is IDMLRecord && record.cubeId == cubeId && record.tid == tid && record.redoType != RedoType.Compensation) record else null
            }
            cube.createWriter(null, WriteTransaction(tid, localRedo, TransactionStatus.Aborted), InputRowWriterOption(enableCreatingEvent = false)).use { writer ->
                for (record in records) {
                    record as IDMLRecord
                    if (writer.isRowNeedRollback(record.partitionId, record.rowIndex, tid)) {
                        val row = InputRow(cube.metadata)
                        record.getUndoValues(row)
                        writer.rollback(record.partitionId, record.rowIndex, record.undoTid, row.values)
                    }
                }
                writer.force()
            }
            localRedo.commit(tid, cubeId)
        }
    }
}
