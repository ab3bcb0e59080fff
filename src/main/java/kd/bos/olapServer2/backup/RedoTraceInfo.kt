package kd.bos.olapServer2.backup

/**
 * One change of a traced cell: the transaction, its LSN, the value it wrote and its time.
 */
data class RedoTraceInfo(val tid: Long, val lsn: Long, val measureValue: Any?, val time: String)
