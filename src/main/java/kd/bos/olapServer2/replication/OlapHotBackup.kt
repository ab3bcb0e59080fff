package kd.bos.olapServer2.replication

import java.io.File

/**
 * A total backup taken while writers go on: every cube's stream plus the redo from the checkpoint
 * on, so a restore is the data followed by a replay from the checkpoint.
 */
class OlapHotBackup(private val records: BackupRecordWorkspace) {
    fun totalBackup(checkPoint: Long, redoPath: String): File {
        val dir = records.getBackupDir(BackupType.HotTotal)
        OlapBackup.backupCubes(records.olapWorkspace, dir, true)
        OlapBackup.copyRedoFiles(redoPath, checkPoint, Long.MAX_VALUE, dir)
        records.writeBackupRecord(dir.name, checkPoint, checkPoint, checkPoint)
        return dir
    }
}
