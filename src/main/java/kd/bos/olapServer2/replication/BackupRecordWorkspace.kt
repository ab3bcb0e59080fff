package kd.bos.olapServer2.replication

import kd.bos.olapServer2.storages.OlapWorkspace
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The backup folders under backupPath and the record of each backup taken, one line per backup in
 * backupPath/backup.records: folder name, LSN, checkpoint LSN and the LSN the backup starts from.
 * By default backupPath is <data folder>/backup.
 */
class BackupRecordWorkspace(val backupPath: String, val olapWorkspace: OlapWorkspace) {
    constructor(olapWorkspace: OlapWorkspace) : this(File(olapWorkspace.rootPath, "backup").path, olapWorkspace)

    class BackupRecord(val name: String, val lsn: Long, val checkPoint: Long, val startLsn: Long) {
        val type: BackupType
            get() = BackupType.valueOf(name.substringBefore('_'))
    }

    private val recordFile = File(backupPath, "backup.records")

    val records: List<BackupRecord>
        @Synchronized get() = if (!recordFile.exists()) emptyList() else recordFile.readLines().filter { it.isNotBlank() }.map {
            val p = it.split(',')
            BackupRecord(p[0], p[1].toLong(), p[2].toLong(), p[3].toLong())
        }

    /**
     * The last total backup that starts at LSN 0, from which increments chain; null when none.
     */
    val lastTotalBackupWithZero: BackupRecord?
        get() = records.lastOrNull { it.type == BackupType.Total && it.startLsn == 0L }

    val lastRecord: BackupRecord?
        get() = records.lastOrNull()

    /**
     * Creates a new, empty folder for a backup of this type, named by type and time.
     */
    @Synchronized
    fun getBackupDir(type: BackupType): File {
        val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"))
        var dir = File(backupPath, "${type.name}_$time")
        var i = 1
        while (dir.exists()) dir = File(backupPath, "${type.name}_${time}_${i++}")
        check(dir.mkdirs()) { "cannot create backup folder $dir" }
        return dir
    }

    @Synchronized
    fun writeBackupRecord(name: String, lsn: Long, checkPoint: Long, startLsn: Long) {
        recordFile.parentFile.mkdirs()
        recordFile.appendText("$name,$lsn,$checkPoint,$startLsn\n")
    }
}
