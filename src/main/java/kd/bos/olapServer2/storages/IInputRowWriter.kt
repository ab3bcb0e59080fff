package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.IMeasureValues

/**
 * Writes rows into a cube. addOrUpdate returns true when a row was added.
 */
interface IInputRowWriter : IInputRowWriter4Save, Closeable {
    fun addOrUpdate(row: IInputRow): Boolean

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean

    fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues, strategy: IAddOrUpdateStrategy<IMeasureValues>?): Boolean

    fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues)

    fun add4Calc(key: IDimensionKeys, values: IMeasureValues)

    fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues)

    /** rowIndex is global. */
    fun update4Calc(rowIndex: Long, values: IMeasureValues)

    /** rowIndex is local to the partition. */
    fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues)

    fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean

    fun rollback(partitionId: Int, rowIndex: Long, undoTid: Long, undoValues: IMeasureValues)

    /** The global row index, or -1. */
    fun getKeyIndex(key: IDimensionKeys): Long

    override fun force()

    override fun close()
}
