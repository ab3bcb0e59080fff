package kd.bos.olapServer2.replication

/**
 * The kind of a redo record, stored in its head as [code].
 */
enum class RedoType(val code: Byte) {
    INSERT(1),
    UPDATE(2),
    Compensation(3),
    METADATA(4),
    TranStatus(5),
    CubeRecover(6);

    companion object {
        fun valueOf(code: Byte): RedoType = entries.first { it.code == code }
    }
}
