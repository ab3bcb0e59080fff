package kd.bos.olapServer2.transactions

/**
 * One write transaction of a cube; version is its tid, which writers stamp on the rows they change.
 * Without a local redo log nothing is logged and commit only moves the cube's version.
 */
class WriteTransaction(val version: Long, val localRedo: LocalRedo?, var state: TransactionStatus = TransactionStatus.Active)
