package kd.bos.olapServer2.backup

/**
 * The result of a trace: the changes, newest first (walked once), and the cell's storage type.
 */
class RedoTraceIterableWrapper(val traces: Iterable<RedoTraceInfo>, val storageType: String)
