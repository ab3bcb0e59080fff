package kd.bos.olapServer2.replication

/**
 * A slave's LSNs: its checkpoint, the end of the redo it received, and the last LSN it applied
 * (-1 = unset). The master uses it as the range [checkPoint, receivedLSN) for tid replay.
 */
class SlaveLSNContext(val checkPoint: Long, val receivedLSN: Long, val appliedLSN: Long)
