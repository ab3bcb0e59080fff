package kd.bos.olapServer2.replication

/**
 * The 2-byte head in front of each measure payload: bit 15 = decodeType (the payload is a 4-byte
 * Encoding int), bits 14..8 = measure index, bits 7..0 = payload length in bytes.
 */
class RedoRecordMeasureHead(packed: Short) {
    private val bits = packed.toInt() and 0xffff
    val decodeType: Boolean get() = bits and 0x8000 != 0
    val index: Int get() = (bits shr 8) and 0x7f
    val length: Int get() = bits and 0xff

    companion object {
        fun encode(index: Int, length: Int, decodeType: Boolean): Short {
            require(index in 0..0x7f && length in 0..0xff) { "measure $index of $length bytes does not fit a redo measure head" }
            return ((if (decodeType) 0x8000 else 0) or (index shl 8) or length).toShort()
        }
    }
}
