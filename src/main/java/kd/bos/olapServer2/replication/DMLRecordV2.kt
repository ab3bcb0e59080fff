/*
 * Decodes a row-level redo record from its header and a byte body, and replays it against a cube.
 * The body starts with a partition id and a row index. Inserts then carry dimension ids and one
 * entry per measure. Updates and compensations carry an offset to an undo section, then the
 * changed measures, then the undo transaction id and the prior measure values. Readers fill a
 * caller-supplied InputRow, and replayDML hands the decoded keys or values to an IInputRowWriter.
 * Most readers move the shared body position, so each one seeks to its own start offset before
 * reading.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

class DMLRecordV2(
        val head: RedoRecordHead,
        val body: ByteBuffer): IDMLRecord {

    override val redoType: RedoType
        get() = head.type

    override val cubeId: Int
        get() = head.cubeId

    override val isOlapLevel: Boolean
        get() = false

    override val tid: Long
        get() = head.tid

    // absolute read, leaves the buffer position untouched
    override val partitionId: Int
        get() = body.getInt(0)

    // absolute read, leaves the buffer position untouched
    override val rowIndex: Long
        get() {
            // Only these three types store a row index at offset 4; any other type fails the
            // require.
            require(head.type == RedoType.UPDATE || head.type == RedoType.INSERT || head.type == RedoType.Compensation)
            return body.getLong(4)
        }

    /**
     * partitionId(after): 4
     * [+] rowIndex(after): 8
     * measureUndoStart: 2
     * [+] measures(after): variable
     * [+] undo(before): variable
     */
    private val undoStartOffset: Short
        get() {
            // Only updates and compensations have an undo offset; inserts put dimension ids at
            // offset 12 instead.
            require(head.type == RedoType.UPDATE || head.type == RedoType.Compensation)
            // This is a relative read, so the body position ends at 14, where the measure entries
            // begin.
            body.position(12)
            return body.short
        }

    /**
     * Measure entries are sparse and sorted by index, and each measure without an entry is set to
     * undefined. For example, with three measures and entries for 0 and 2, i=1 reads the head of
     * entry 2, marks measure 1 undefined and rewinds, so i=2 reads that head again.
     */
    override fun getMeasures(row: InputRow) {
        require(head.type == RedoType.UPDATE || head.type == RedoType.Compensation)
        val undoStartOffset = undoStartOffset
        // pos mirrors the buffer position at the start of the next entry; 14 is just past the
        // partition id, row index and undo offset.
        var pos = 14
        body.position(pos)
        val decoder = Encoding()

        for (i in 0 until row.values.count) {
            // Once pos reaches the undo section no entries remain, so every later measure stays
            // undefined.
            if (pos >= undoStartOffset) {
                row.setMeasureValue(i, undefined)
                continue
            }
            val measureHead = RedoRecordMeasureHead(body.short)
            if (measureHead.index != i) {
                row.setMeasureValue(i, undefined)
                body.position(pos)
                continue
            }

            // pos is advanced by the 2-byte head plus the head's length, not by the bytes actually
            // read below.
            pos += 2 + measureHead.length
            // Inline int form: zero means null; otherwise the top bit is cleared before decoding.
            if (measureHead.decodeType) {
                val intValue = body.int
                if (intValue == 0) {
                    row.setMeasureValue(measureHead.index, null)
                } else {
                    val dataV = decoder.decode(intValue and 0x7fffffff)
                    row.setMeasureValue(measureHead.index, dataV)
                }
            } else {
                // Variable form: exactly length raw bytes are copied and decoded.
                val byteArray = ByteArray(measureHead.length)
                body.get(byteArray, 0, measureHead.length)
                val dataV = decoder.decode(byteArray, measureHead.length)
                row.setMeasureValue(measureHead.index, dataV)
            }
        }
        // Fails unless the consumed entries end exactly at the undo offset.
        require(pos.toShort() == undoStartOffset)
    }

    /**
     * Insert bodies are dense: realDimensionCount dimension ints start at offset 12, followed by
     * exactly one measure entry per measure slot, each stored at the index its head names. Nothing
     * checks where the body ends.
     */
    override fun getRow(row: InputRow, realDimensionCount: Int) {
        require(head.type == RedoType.INSERT)
        body.position(12)

        for (i in 0 until realDimensionCount) {
            row.setDimensionValue(i, body.int)
        }

        val decoder = Encoding()
        for (i in 0 until row.values.count) {
            val measureHead = RedoRecordMeasureHead(body.short)
            if (measureHead.decodeType) {
                val intValue = body.int
                if (intValue == 0) {
                    row.setMeasureValue(measureHead.index, null)
                } else {
                    val dataV = decoder.decode(intValue and 0x7fffffff)
                    row.setMeasureValue(measureHead.index, dataV)
                }
            } else {
                val byteArray = ByteArray(measureHead.length)
                body.get(byteArray, 0, measureHead.length)
                val dataV = decoder.decode(byteArray, measureHead.length)
                row.setMeasureValue(measureHead.index, dataV)
            }

        }
    }

    /**
     * Inserts are always written, with their measures nulled when isSkip is set; updates and
     * compensations are dropped entirely when isSkip is set.
     */
    override fun replayDML(cube: CubeWorkspace, writer: IInputRowWriter, row: InputRow, isSkip: Boolean) {
        when (redoType) {
            RedoType.INSERT -> {
                val partitionId = this.partitionId
                // Mark dimensions of the partition are not read from the body, and a negative
                // partition id means there are none. For example, 5 keys with 2 mark dimensions
                // read 3 dimension ints and leave the last 2 key slots as the row had them.
                val markDimensionCount = if (partitionId >= 0) {
                    val partitionItem = cube.metadata.partitionItems[partitionId]
                    partitionItem.markDimensionsAndMembers.size
                } else {
                    0
                }
                val realDimensionCount = row.keys.count - markDimensionCount
                this.getRow(row, realDimensionCount)
                if (isSkip) {
                    clearMeasures(row)
                }
                writer.add4Redo(partitionId, row.keys, row.values)
            }
            RedoType.UPDATE, RedoType.Compensation -> {
                if (isSkip) {
                    return
                }
                this.getMeasures(row)
                // partitionId and rowIndex are absolute reads, so the position moved by
                // getMeasures does not affect them.
                writer.update4Redo(partitionId, rowIndex, row.values)
            }
            else -> throw NotSupportedException("not supported type: $redoType")
        }
    }


    /**
     * Undefined slots keep their marker, so only measures that hold a value become null.
     */
    private fun clearMeasures(row: InputRow) {
        for (i in 0 until row.values.count) {
            if (row.values[i] != undefined) {
                row.setMeasureValue(i, null)
            }
        }
    }

    /**
     * Inserts undo no transaction and report -1; otherwise the 8-byte id sits at the start of the
     * undo section.
     */
    override val undoTid: Long
        get() {
            return when (head.type) {
                RedoType.INSERT -> -1L
                RedoType.UPDATE, RedoType.Compensation -> {
                    val pos = undoStartOffset.toInt()
                    body.position(pos)
                    body.long
                }
                else -> throw NotSupportedException("unexpected record type " + head.type.name)
            }
        }

    /**
     * Undoing an insert nulls every measure. For updates, the prior values follow the 8-byte undo
     * tid and are read dense, one entry per measure slot, as in getRow. Compensations are rejected
     * here although undoTid accepts them.
     */
    override fun getUndoValues(row: InputRow) {
        when (head.type) {
            RedoType.INSERT -> {
                for (i in 0 until row.values.count) {
                    row.setMeasureValue(i, null)
                }
            }
            RedoType.UPDATE -> {
                val pos = undoStartOffset + 8
                body.position(pos)


                val decoder = Encoding()
                for (i in 0 until row.values.count) {
                    val measureHead = RedoRecordMeasureHead(body.short)
                    if (measureHead.decodeType) {
                        val intValue = body.int
                        if (intValue == 0) {
                            row.setMeasureValue(measureHead.index, null)
                        } else {
                            val dataV = decoder.decode(intValue and 0x7fffffff)
                            row.setMeasureValue(measureHead.index, dataV)
                        }
                    } else {
                        val byteArray = ByteArray(measureHead.length)
                        body.get(byteArray, 0, measureHead.length)
                        val dataV = decoder.decode(byteArray, measureHead.length)
                        row.setMeasureValue(measureHead.index, dataV)
                    }

                }
            }
            else -> throw NotSupportedException("unexpected record type " + head.type.name)
        }
    }

    /**
     * The compensation line omits the cube and tid and labels undoTid as rollbackTid; the update
     * and compensation lines read undoTid, which moves the body position.
     */
    private fun dmlRecordToString(): String {
        val s: String = when (redoType) {
            RedoType.INSERT -> {
                ("cubeID: " + head.cubeId + ", "
                        + "tid: " + head.tid + ", "
                        + "insert, index: " + rowIndex + '\n')
            }
            RedoType.UPDATE -> {
                ("cubeID: " + head.cubeId + ", "
                        + "tid: " + head.tid + ", "
                        + "update, partitionID: " + this.partitionId + ", "
                        + "rowIndex: " + rowIndex + ", "
                        + "undoTid : " + undoTid + '\n')
            }
            RedoType.Compensation -> {
                ("partitionID: " + this.partitionId + ", "
                        + "compensation, " + "rowIndex: " + rowIndex + ", "
                        + "rollbackTid: " + undoTid + '\n')
            }
            else -> throw NotSupportedException("not support such type: " + head.type.name)
        }

        return s
    }

    override fun toString(): String {
        return dmlRecordToString()
    }
}
