/*
 * Hands out and commits the tids of one cube, with every method taking the same lock. beginWrite
 * gives the tid after the last one handed out. commit logs the finish to the local redo when there
 * is one, then raises the committed version and saves it to the version file. abort marks the
 * transaction Aborted and has the local redo roll it back. updateVersion sets both counters to a
 * known version and saves it.
 */
package kd.bos.olapServer2.transactions

import java.io.File
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.FileTools

/**
 * Hands out the tids of one cube. The version is the last committed tid, kept in the cube's
 * "version" file.
 */
class TransactionManager(initialVersion: Long, private val owner: CubeWorkspace) {
    private var lastTransactionId: Long = initialVersion

    @Volatile
    var lastCommittedTransactionId: Long = initialVersion
        private set

    @Synchronized
    fun updateVersion(version: Long) {
        lastTransactionId = version
        lastCommittedTransactionId = version
        save()
    }

    @Synchronized
    fun beginWrite(localRedo: LocalRedo? = null): WriteTransaction {
        return WriteTransaction(++lastTransactionId, localRedo)
    }

    @Synchronized
    fun commit(transaction: WriteTransaction) {
        check(transaction.state == TransactionStatus.Active)
        transaction.localRedo?.commit(transaction.version, owner.cubeId)
        transaction.state = TransactionStatus.Committed
        // Commits can finish out of tid order; a lower tid committing after a higher one leaves
        // the version where it is, so the saved version only grows here.
        if (transaction.version > lastCommittedTransactionId) {
            lastCommittedTransactionId = transaction.version
            save()
        }
    }

    @Synchronized
    fun abort(transaction: WriteTransaction) {
        transaction.state = TransactionStatus.Aborted
        transaction.localRedo?.rollback(owner, transaction.version)
    }

    private fun save() {
        if (owner.isClosed()) return
        FileTools.writeAtomically(File(owner.path, CubeWorkspace.VersionFileName)) { it.write(lastCommittedTransactionId.toString().toByteArray()) }
    }
}
