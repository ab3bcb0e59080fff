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
        val started = LinkedHashSet<Pair<Int, Long>>()
        val finished = HashSet<Pair<Int, Long>>()
        for (page in WritedRedoFile.readPages(master.transactionContext.redoPath, startLsn, endLsn)) {
            for ((_, record) in page.records()) {
                if (record is IDMLRecord) started.add(Pair(record.cubeId, record.tid))
                if (record.redoType == RedoType.TranStatus) finished.add(Pair(record.cubeId, record.tid))
            }
        }
        for ((cubeId, tid) in started.reversed()) {
            if (Pair(cubeId, tid) in finished) continue
            val cube = olapWorkspace.tryGetCubeWorkspace(cubeId) ?: continue
            OlapLogger.info("rolling back transaction {} of cube {}", tid, cube.metadata.name)
            rollback(cube, tid, master.transactionContext.createLocalRedo(), startLsn, endLsn)
        }
    }

    companion object {
        /**
         * Gives the rows that transaction tid wrote between startLsn and endLsn, and that no later
         * transaction changed, their values from before it, newest change first; then logs the
         * transaction finished.
         */
        fun rollback(cube: CubeWorkspace, tid: Long, localRedo: LocalRedo, startLsn: Long, endLsn: Long) {
            val cubeId = cube.cubeId
            val records = UndoRecordIterator(localRedo.master.transactionContext.redoPath, startLsn, endLsn) { record, _ ->
                if (record is IDMLRecord && record.cubeId == cubeId && record.tid == tid && record.redoType != RedoType.Compensation) record else null
            }
            cube.createWriter(null, WriteTransaction(tid, localRedo, TransactionStatus.Aborted), InputRowWriterOption.default).use { writer ->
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
