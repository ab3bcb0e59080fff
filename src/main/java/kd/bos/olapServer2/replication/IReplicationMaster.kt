/*
 * Master-side replication contract: merging a buffer, syncing slaves to a point, full and
 * incremental backups.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

interface IReplicationMaster : IReplicationNode {

    fun forceMerge(buffer: ByteBuffer): Long

    @Throws(InterruptedException::class)
    fun syncSlaves(syncPoint: Long)

    fun totalBackup()

    fun incrementBackup()
}
