package kd.bos.olapServer2.replication

/**
 * One decoded redo record.
 */
interface IRedoRecord {
    val redoType: RedoType
    val cubeId: Int
    val isOlapLevel: Boolean
    val tid: Long
}
