package kd.bos.olapServer2.replication

/**
 * A METADATA record: one fragment of a metadata command's JSON. isEofDDL marks the last fragment
 * in written order.
 */
interface IDDLRecord : IRedoRecord {
    val ddlCommand: String
    val isEofDDL: Boolean
}
