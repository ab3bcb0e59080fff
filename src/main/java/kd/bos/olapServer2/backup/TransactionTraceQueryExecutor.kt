/*
 * Traces the change history of one cube cell. run resolves the cell's dimension members to a row
 * key and finds the stored row index with a one-row query. It then opens a redo-log iterator
 * limited to this cube, the deadline and an optional LSN cap. RedoTraceIterable filters that
 * stream down to the INSERT, UPDATE and Compensation records that touch the row, and turns each
 * into a RedoTraceInfo with the measure value and a formatted time. Metadata records are buffered
 * until a DML record or another command's final chunk arrives, and a drop or repair command, a
 * CubeRecover record or the row's own insert ends the trace.
 */
package kd.bos.olapServer2.backup

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.NoSuchElementException

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.replication.DMLRecord
import kd.bos.olapServer2.replication.DMLRecordV2
import kd.bos.olapServer2.replication.IDDLRecord
import kd.bos.olapServer2.replication.IDMLRecord
import kd.bos.olapServer2.replication.IRedoRecord
import kd.bos.olapServer2.replication.RedoType
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.RowIndexUtil
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.UndoRecordIterator

/**
 * 类似电子表格选中一个格子，追溯所有对此数据的修改记录（包括新增、修改等）
 *
 * @param cubeWorkspace cube的物理存储
 * @param cellKey 用于定位单元格的key，如 {"Year": "2023", "Date": "2023-01-01"}
 * @param measureName 度量名称，如 "Amount"
 * @param deadlineTime 截止时间
 */
class TransactionTraceQueryExecutor(
    private val master: ReplicationMaster, private val cubeWorkspace: CubeWorkspace,
    private val cellKey: Map<String, String>, private val measureName: String,
    private val token: Long?, private val deadlineTime: LocalDateTime
) {
    /**
     * Delegates every IRedoRecord member to realRecord and adds the LSN and time taken from the
     * log header. hasNext casts each iterated item to this type, which holds because the mapper in
     * getRedoIterator only produces these wrappers.
     */
    class RedoRecordWrapper(val realRecord: IRedoRecord, val lsn: Long, val time: Long) : IRedoRecord by realRecord

    /**
     * Returned when the cell has no stored row. Its single iterator never has an element, and next
     * always throws.
     */
    class EmptyIterable : Iterable<RedoTraceInfo> {
        private val iterator = object : Iterator<RedoTraceInfo> {
            override fun hasNext(): Boolean {
                return false
            }

            override fun next(): RedoTraceInfo {
                throw NoSuchElementException()
            }
        }

        override fun iterator(): Iterator<RedoTraceInfo> {
            return iterator
        }

    }

    /**
     * Walks the redo stream for one row. The row is identified by rowKey (member positions per
     * dimension) for old-format inserts, and by partitionId plus rowIndex for the other DML
     * records.
     */
    private class RedoTraceIterable(
        private val undoIterator: UndoRecordIterator,
        private val cube: Cube,
        private val rowKey: IntArray,
        private val measurePosition: Int,
        private val partitionId: Int,
        private val rowIndex: Long
    ) : Iterable<RedoTraceInfo> {
        /**
         * One stateful iterator is shared by every iterator() call, so the trace can be walked
         * only once. currentRecord holds the match found by hasNext until next consumes it, and
         * canContinue turns false once the history must end.
         */
        private val iterator = object : Iterator<RedoTraceInfo> {
            private var currentRecord: RedoRecordWrapper? = null
            private val ddlCommandStr = StringBuilder()
            private var canContinue = true
            override fun hasNext(): Boolean {
                var found = false
                while (canContinue && undoIterator.hasNext()) {
                    val wrapper = undoIterator.next() as RedoRecordWrapper
                    val record = wrapper.realRecord
                    val contains = when (record.redoType) {
                        // Transaction status markers carry no cell data and are skipped.
                        RedoType.TranStatus -> {
                            false
                        }

                        RedoType.INSERT -> {
                            // A buffered metadata command is settled before this DML record is
                            // examined, because a drop or repair there means no further records
                            // are traced, this one included.
                            dealPrevDDLCommand()
                            if (!canContinue) {
                                false
                            } else {
                                execInsert(record)
                            }
                        }

                        RedoType.UPDATE -> {
                            dealPrevDDLCommand()
                            if (!canContinue) {
                                false
                            } else {
                                // Updates are matched by the row's physical location, not by its
                                // key.
                                val dmlRecord = record as IDMLRecord
                                dmlRecord.partitionId == partitionId && dmlRecord.rowIndex == rowIndex
                            }
                        }

                        // Compensation records follow the same flush-then-match rule as updates.
                        RedoType.Compensation -> {
                            dealPrevDDLCommand()
                            if (!canContinue) {
                                false
                            } else {
                                val dmlRecord = record as IDMLRecord
                                dmlRecord.partitionId == partitionId && dmlRecord.rowIndex == rowIndex
                            }
                        }

                        RedoType.CubeRecover -> {
                            // A cube recovery record ends the trace at once, and nothing is
                            // returned for it.
                            canContinue = false
                            false
                        }

                        RedoType.METADATA -> {
                            // A DDL command may span several records. Each chunk is prepended, so
                            // chunks read later come first in the rebuilt text. Meeting a record
                            // flagged isEofDDL first settles the command already buffered, so two
                            // commands are never parsed as one.
                            val ddlRecord = record as IDDLRecord
                            val commandStr = ddlRecord.ddlCommand
                            if (ddlRecord.isEofDDL) {
                                dealPrevDDLCommand()
                            }
                            ddlCommandStr.insert(0, commandStr)
                            false
                        }
                    }
                    found = contains
                    if (found) {
                        currentRecord = wrapper
                        break
                    }
                }
                return found
            }

            // Old-format DMLRecord inserts are decoded in full and compared by member positions,
            // so rowKey [3, 0, 7] matches only a row keyed [3, 0, 7]. DMLRecordV2 carries its
            // partition and row index directly. A match both reports the record and stops the
            // trace, because the history ends at the row's insert.
            private fun execInsert(record: IRedoRecord): Boolean {
                if (record is DMLRecord) {
                    val row = InputRow(cube)
                    record.getRow(row, cube.dimensions.count)
                    val realRowKey = row.keys.array
                    if (realRowKey.contentEquals(rowKey)) {
                        canContinue = false
                        return true
                    }
                } else if (record is DMLRecordV2) {
                    if (record.partitionId == partitionId && record.rowIndex == rowIndex) {
                        canContinue = false
                        return true
                    }
                }
                return false
            }

            /**
             * 删除成员、删除维度、修复立方体或分区的DDL命令会使回溯停止
             */
            private fun dealPrevDDLCommand() {
                // Parses the buffered JSON text as one MetadataCommandInfo and clears the buffer,
                // so each command is judged only once.
                if (ddlCommandStr.isNotEmpty()) {
                    val commandStr = ddlCommandStr.toString()
                    val metaCmdInfo = JsonHelper.mapper.readValue(
                        commandStr,
                        MetadataCommandInfo::class.java
                    )
                    canContinue = keepsHistory(metaCmdInfo)
                    ddlCommandStr.clear()
                }
            }

            override fun next(): RedoTraceInfo {
                return if (currentRecord != null) {
                    // The log time is in milliseconds and is cut to whole seconds, then shown in
                    // the server's default zone. For example, 1500 becomes epoch second 1, which
                    // renders as 1970-01-01 00:00:01 in a UTC zone.
                    val timeStr = Instant.ofEpochSecond(currentRecord!!.time / 1000)
                        .atZone(
                            ZoneId.systemDefault()
                        ).toLocalDateTime()
                        .format(dateFormat)
                    var measureValue: Any? = null
                    val realRecord = currentRecord!!.realRecord
                    // 只有DML命令，才有值的变更
                    if (realRecord is IDMLRecord) {
                        val row = InputRow(cube)
                        // An insert record holds the whole row, so it is decoded together with the
                        // key. Other DML records are read for measures only. Either way, the
                        // wanted value sits at measurePosition.
                        if (realRecord.redoType == RedoType.INSERT) {
                            realRecord.getRow(row, cube.dimensions.count)
                        } else {
                            realRecord.getMeasures(row)
                        }
                        measureValue = row.values[measurePosition]
                    }
                    val redoTraceInfo = RedoTraceInfo(
                        currentRecord!!.tid,
                        currentRecord!!.lsn, measureValue, timeStr
                    )
                    // Clearing the match makes a second next call without hasNext throw.
                    currentRecord = null
                    redoTraceInfo
                } else throw NoSuchElementException()
            }
        }

        override fun iterator(): Iterator<RedoTraceInfo> {
            return iterator
        }
    }

    fun run(): RedoTraceIterableWrapper {
        val cube = cubeWorkspace.metadata
        val measure = cube.measures[measureName]
        val measurePosition = measure.position
        // Each cell member's position is stored at its dimension's index. A cell that names fewer
        // or more dimensions than the cube is rejected later by queryRowIndex.
        val rowKey = IntArray(cube.dimensions.count)
        var dynamicCalcAndStored = false
        var dynamicCalc = false
        var currentStorage = MemberStorageTypes.Stored.name
        cellKey.entries.forEach {
            val dimension = cube.dimensions[it.key]
            val dimIndex = dimension.position
            val member = dimension.members[it.value]
            if (member.storageType == MemberStorageTypes.DynamicCalcAndStored) {
                dynamicCalcAndStored = true
            }
            if (member.storageType == MemberStorageTypes.DynamicCalc) {
                dynamicCalc = true
            }
            rowKey[dimIndex] = member.position
        }
        // DynamicCalc outranks DynamicCalcAndStored, and Stored is kept only if neither appears. A
        // cell with one member of each type reports DynamicCalc.
        if (dynamicCalc) {
            currentStorage = MemberStorageTypes.DynamicCalc.name
        } else if (dynamicCalcAndStored) {
            currentStorage = MemberStorageTypes.DynamicCalcAndStored.name
        }
        // 先定位对应的实体行，获取相应的rowIndex
        val rowIndex = queryRowIndex(cube, cellKey) ?: return RedoTraceIterableWrapper(
            EmptyIterable(),
            currentStorage
        )
        // On a partitioned cube the partition is derived from the row index, and that partition's
        // own metadata is used to decode rows. Otherwise partitionId stays -1 and the whole cube
        // is used.
        var realCube = cube
        var partitionId = -1
        if (cube.enabledPartition) {
            partitionId = RowIndexUtil.getPartitionPosition(rowIndex)
            realCube = cubeWorkspace.metadata.getPartitionCubeMetadata(cubeWorkspace.metadata.partitionItems[partitionId])
        }
        val partitionRowIndex = RowIndexUtil.getPartitionRowIndex(rowIndex)
        val masterTransactionContext = master.transactionContext
        // The deadline is read in the server's default zone and compared, inclusively, with header
        // times in epoch milliseconds.
        val endTimeLong =
            deadlineTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val undoIterator = masterTransactionContext.redoPath.run {
            getRedoIterator(this, masterTransactionContext.currentLsn, endTimeLong)
        }
        return RedoTraceIterableWrapper(
            RedoTraceIterable(
                undoIterator, realCube, rowKey, measurePosition,
                partitionId, partitionRowIndex
            ), currentStorage
        )
    }

    /**
     * Reads LSNs from 0 up to the current LSN, lowered to the token when one is given. With a
     * current LSN of 500, token 320 gives 320, token 900 gives 500, and no token gives 500.
     * Records passing the filter are wrapped with their header's LSN and time, and the rest map to
     * null.
     */
    private fun getRedoIterator(redoPath: String, maxLsn: Long, endTimeLong: Long): UndoRecordIterator {
        return UndoRecordIterator(
            redoPath,
            0,
            minOf(maxLsn, token ?: maxLsn),
            { record, header ->
                // 仅保留截止时间之前、属于当前立方体的记录
                if (header.time <= endTimeLong && record.cubeId == cubeWorkspace.metadata.id) {
                    RedoRecordWrapper(record, header.lsn, header.time)
                } else null
            }
        )
    }

    private fun queryRowIndex(cube: Cube, cellKey: Map<String, String>): Long? {
        // Every dimension must be named so that the filters pin down exactly one cell. A size
        // mismatch throws, quoting the given key.
        if (cellKey.keys.size != cube.dimensions.count) {
            throw Res.getIllegalArgumentException(Res.TransactionTraceQueryExecutorException_1, cellKey)
        }
        val builder = QueryBuilder(cube).apply {
            cellKey.forEach { (dim, member) ->
                addFilter(dim, listOf(member))
            }
        }
        // Only the first matching row is read, and only its row index is needed. No matching row
        // means the cell was never stored, which yields null. use closes the reader even on the
        // early return.
        builder.query.includeRowIndexField = true
        builder.query.top = 1
        val session = cubeWorkspace.createQuerySession(builder.query, false)
        session.createReader().use {
            if (it.next()) {
                return (it.selectFields[IRowIndexSelectField.Name] as IRowIndexSelectField).current
            }
            return null
        }
    }

    companion object {
        /**
         * DateTimeFormatter is immutable, so this one instance serves every iterator.
         */
        private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** False for a drop of a member or dimension and a repair of the cube or a partition: a cube's history stops there. */
        fun keepsHistory(metaCmdInfo: MetadataCommandInfo) = (metaCmdInfo.metadataType != MetadataTypes.Member
                || metaCmdInfo.action != CommandTypes.drop) && (metaCmdInfo.metadataType != MetadataTypes.Dimension
                || metaCmdInfo.action != CommandTypes.drop) && (metaCmdInfo.metadataType != MetadataTypes.Cube
                || metaCmdInfo.action != CommandTypes.repair) && (metaCmdInfo.metadataType != MetadataTypes.Partition
                || metaCmdInfo.action != CommandTypes.repair)
    }

}
