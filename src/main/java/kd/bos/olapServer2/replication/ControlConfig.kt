package kd.bos.olapServer2.replication

/**
 * The LSNs saved at shutdown: where writing resumes, where redo replay starts (-1 = none) and the
 * last LSN known to be on disk.
 */
class ControlConfig(val recoveryEndLSN: Long, val checkPointLSN: Long, val lastWriteLSN: Long)
