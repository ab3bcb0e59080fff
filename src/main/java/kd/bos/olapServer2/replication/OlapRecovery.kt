package kd.bos.olapServer2.replication

import kd.bos.olapServer2.backup.TransactionTraceQueryExecutor
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.tools.JsonHelper

/**
 * Crash recovery before the master serves: reapplies the redo written to disk from the checkpoint
 * on (from the start of the log without one) to the cubes.
 */
object OlapRecovery {
    /**
     * Returns the LSN replay started from, or config.checkPointLSN when there was no redo to read.
     * Records that no TranStatus record of their tid follows are replayed as skipped (inserts keep
     * their row with null measures, updates are left out); rollback undoes what of them reached
     * the data files. Inserts of rows the data files already hold are not added again. Metadata
     * records are not replayed: a metadata command saves the metadata when it runs, and a cube's
     * DML records before its history end are not replayed either.
     */
    fun replayRedo(workspace: ReplicationWorkspace, config: ControlConfig, redoPath: String): Long {
        val start = maxOf(config.checkPointLSN, 0L)
        val pages = WritedRedoFile.readPages(redoPath, start)
        // a tid can come again after a restart, so a record is finished when a TranStatus of its
        // tid follows it
        val lastFinish = HashMap<Pair<Int, Long>, Long>()
        var count = 0
        val historyEnds = historyEnds(pages.onEach { count++ }) { head, record ->
            if (record.redoType == RedoType.TranStatus) lastFinish[Pair(record.cubeId, record.tid)] = head.lsn
        }
        if (count == 0) {
            return config.checkPointLSN
        }
        OlapLogger.info("replaying {} redo pages from LSN {}", count, start)
        val olap = workspace.olapWorkspace
        val writers = HashMap<Int, IInputRowWriter>()
        try {
            for (page in pages) {
                for ((head, record) in page.records()) {
                    if (record !is IDMLRecord || head.lsn < (historyEnds[record.cubeId] ?: -1L)) continue
                    val cube = olap.tryGetCubeWorkspace(record.cubeId) ?: continue
                    if (record.redoType == RedoType.INSERT && record.rowIndex < cube.partitionWorkspaces.getOrCreate(record.partitionId).rowCount) continue
                    val writer = writers.getOrPut(record.cubeId) { cube.createWriter(null, null, InputRowWriterOption.default) }
                    record.replayDML(cube, writer, InputRow(cube.metadata), (lastFinish[Pair(record.cubeId, record.tid)] ?: -1L) < head.lsn)
                }
            }
            writers.values.forEach { it.force() }
        } finally {
            writers.values.forEach { it.close() }
        }
        return start
    }

    /**
     * For each cube, the LSN of its last metadata command that rewrote its rows (the rebuild wrote
     * them to the data files, or the start put back the folder that held them) or their layout. visit sees every record of the same pass.
     */
    fun historyEnds(pages: Sequence<RedoPage>, visit: (RedoRecordHead, IRedoRecord) -> Unit = { _, _ -> }): Map<Int, Long> {
        val command = StringBuilder()
        val ends = HashMap<Int, Long>()
        for (page in pages) {
            for ((head, record) in page.records()) {
                visit(head, record)
                if (record !is IDDLRecord) continue
                command.append(record.ddlCommand)
                if (!record.isEofDDL) continue
                val info = JsonHelper.mapper.readValue(command.toString(), MetadataCommandInfo::class.java)
                command.clear()
                if (!TransactionTraceQueryExecutor.keepsHistory(info) || info.metadataType == MetadataTypes.Partition
                        || info.metadataType == MetadataTypes.Measure && info.action == CommandTypes.drop) ends[record.cubeId] = head.lsn
            }
        }
        return ends
    }
}
