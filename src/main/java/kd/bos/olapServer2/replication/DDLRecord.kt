package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

/**
 * Reads a METADATA record. Body: flags byte (1 = last fragment, 2 = OLAP level), then the UTF-8
 * fragment.
 */
class DDLRecord(val head: RedoRecordHead, body: ByteBuffer) : IDDLRecord {
    private val flags: Int = body.get(0).toInt()
    override val ddlCommand: String = String(body.array(), body.arrayOffset() + 1, body.limit() - 1, Charsets.UTF_8)
    override val isEofDDL: Boolean get() = flags and 1 != 0
    override val isOlapLevel: Boolean get() = flags and 2 != 0
    override val redoType: RedoType get() = head.type
    override val cubeId: Int get() = head.cubeId
    override val tid: Long get() = head.tid
}
