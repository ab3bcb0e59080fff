package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.replication.IDMLRecord
import kd.bos.olapServer2.replication.OlapRecovery
import kd.bos.olapServer2.replication.RedoType
import kd.bos.olapServer2.replication.SlaveLSNContext
import kd.bos.olapServer2.replication.WritedRedoFile
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * Rebuilds the rows' tids (tidMap) from the redo between the checkpoint and the end of the log,
 * oldest first, so that rollback finds the rows of unfinished transactions.
 */
class TidReplayer(private val olapWorkspace: OlapWorkspace, private val lsnContext: SlaveLSNContext, private val redoPath: String) {
    fun replay() {
        val pages = WritedRedoFile.readPages(redoPath, lsnContext.checkPoint, lsnContext.receivedLSN)
        val historyEnds = OlapRecovery.historyEnds(pages)
        for (page in pages) {
            for ((head, record) in page.records()) {
                if (record !is IDMLRecord || head.lsn < (historyEnds[record.cubeId] ?: -1L)) continue
                val cube = olapWorkspace.tryGetCubeWorkspace(record.cubeId) ?: continue
                // a compensation puts back the tid it undid
                val tid = if (record.redoType == RedoType.Compensation) record.undoTid else record.tid
                cube.partitionWorkspaces.getOrCreate(record.partitionId).tidMap[record.rowIndex] = tid
            }
        }
    }
}
