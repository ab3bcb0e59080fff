package kd.bos.olapServer2.replication

import java.io.Closeable
import java.util.concurrent.TimeUnit

object OlapBackupCommandExecutor {
    /**
     * Takes a total backup while every cube's metadata and data write locks are held, so no
     * transaction runs, and records it; with zeroLsn the record carries LSN 0, from which
     * increments chain.
     */
    fun lockTotalBackup(workspace: ReplicationWorkspace, status: ReplicationStatus, zeroLsn: Boolean) {
        val olap = workspace.olapWorkspace
        val records = workspace.backupRecordWorkspace
        val locks = ArrayList<Closeable>()
        try {
            for (cube in olap.metadata.cubes) {
                val cubeWorkspace = olap.getCubeWorkspace(cube.name)
                locks.add(cubeWorkspace.metadataLock.getWriteLock(1800, TimeUnit.SECONDS))
                cubeWorkspace.partitionWorkspaces.forEach { locks.add(it.dataLock.getWriteLock(1800, TimeUnit.SECONDS)) }
            }
            val dir = records.getBackupDir(BackupType.Total)
            OlapBackup.backupCubes(olap, dir, false)
            val lsn = if (zeroLsn) 0L else -1L
            records.writeBackupRecord(dir.name, lsn, lsn, lsn)
            OlapLogger.info("lockTotalBackup on {} node: {}", status.name, dir.name)
        } finally {
            locks.asReversed().forEach { it.close() }
        }
    }
}
