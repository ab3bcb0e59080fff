package kd.bos.olapServer2.replication

import kd.bos.olapServer2.backup.CubeBackup
import kd.bos.olapServer2.storages.OlapWorkspace
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Total backups (one CubeBackup stream per cube, cube.backup) and incremental backups (the redo
 * segments written since the last backup), each in its own folder and recorded.
 */
class OlapBackup(private val records: BackupRecordWorkspace) {
    fun initTotalBackup(olap: OlapWorkspace, lsn: Long): File = totalBackup(olap, lsn)

    fun totalBackup(olap: OlapWorkspace, lsn: Long): File {
        val dir = records.getBackupDir(BackupType.Total)
        backupCubes(olap, dir, true)
        records.writeBackupRecord(dir.name, lsn, lsn, lsn)
        return dir
    }

    /**
     * Copies the redo segments from the last recorded backup's LSN up to lsn.
     */
    fun incrementBackup(lsn: Long, checkPoint: Long, redoPath: String): File {
        val from = records.lastRecord?.lsn ?: 0L
        val dir = records.getBackupDir(BackupType.Increment)
        copyRedoFiles(redoPath, from, lsn, dir)
        records.writeBackupRecord(dir.name, lsn, checkPoint, from)
        return dir
    }

    companion object {
        /**
         * Writes dir/<cube>.backup for every cube. With lockMetadata, each cube's metadata read
         * lock is held until its backup items are initialized.
         */
        internal fun backupCubes(olap: OlapWorkspace, dir: File, lockMetadata: Boolean) {
            for (cube in olap.metadata.cubes) {
                val cubeWorkspace = olap.getCubeWorkspace(cube.name)
                val readLock: Closeable? = if (lockMetadata) cubeWorkspace.metadataLock.getReadLock(1800, TimeUnit.SECONDS) else null
                try {
                    FileOutputStream(File(dir, cube.name + ".backup")).use { out ->
                        CubeBackup(cubeWorkspace, out, readLock, olap.rootPath).use { it.backup() }
                    }
                } finally {
                    readLock?.close()
                }
            }
        }

        /**
         * Copies the .redo segments that hold LSNs from fromLsn up to toLsn.
         */
        internal fun copyRedoFiles(redoPath: String, fromLsn: Long, toLsn: Long, dir: File) {
            val first = LSNUtil.getFileName(LSNUtil.fileLSN(maxOf(fromLsn, 0L)))
            val last = LSNUtil.getFileName(LSNUtil.fileLSN(maxOf(toLsn, 0L)))
            File(redoPath).listFiles { _, name -> name.endsWith(".redo") && name >= first && name <= last }
                ?.forEach { it.copyTo(File(dir, it.name)) }
        }
    }
}
