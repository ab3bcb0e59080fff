package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.replication.ReplicationMaster

/**
 * The master's side of transactions: where its redo is and the LSN of the page being filled; it
 * gives each write transaction its local redo log.
 */
class MasterTransactionContext(private val master: ReplicationMaster) {
    val redoPath: String
        get() = master.conf.node.redoPath

    val currentLsn: Long
        get() = master.currentLSNContext.currentPage

    fun createLocalRedo(): LocalRedo = LocalRedo(master)
}
