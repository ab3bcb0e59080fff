package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

/**
 * The head in front of every record body: type, format version, cubeId, tid, time (ms) and body
 * length. lsn is where the record starts in the log, set when it is read. A record without a body
 * (TranStatus, CubeRecover) is its head alone.
 */
class RedoRecordHead(
    val type: RedoType,
    override val cubeId: Int,
    override val tid: Long,
    val time: Long = System.currentTimeMillis(),
    val version: Byte = VERSION,
    val lsn: Long = -1L
) : IRedoRecord {
    override val redoType: RedoType
        get() = type

    override val isOlapLevel: Boolean
        get() = false

    /**
     * Writes the head of a record whose body has bodyLength bytes.
     */
    fun write(buffer: ByteBuffer, bodyLength: Int) {
        buffer.put(type.code).put(version).putInt(cubeId).putLong(tid).putLong(time).putInt(bodyLength)
    }

    companion object {
        const val VERSION: Byte = 2
        const val SIZE = 26
        /** Where the body length sits in the head. */
        const val BODY_LENGTH_OFFSET = 22

        /**
         * Reads the record at the buffer's position and moves past it.
         */
        fun readRecord(buffer: ByteBuffer, lsn: Long): Pair<RedoRecordHead, IRedoRecord> {
            val type = RedoType.valueOf(buffer.get())
            val version = buffer.get()
            val head = RedoRecordHead(type, buffer.int, buffer.long, buffer.long, version, lsn)
            val body = ByteBuffer.allocate(buffer.int)
            buffer.get(body.array())
            val record: IRedoRecord = when (head.type) {
                RedoType.INSERT, RedoType.UPDATE, RedoType.Compensation ->
                    if (head.version == VERSION) DMLRecordV2(head, body) else DMLRecord(head, body)
                RedoType.METADATA -> DDLRecord(head, body)
                RedoType.TranStatus, RedoType.CubeRecover -> head
            }
            return Pair(head, record)
        }
    }
}
