/*
 * Contract for a row-level redo record: its partition and row index, the transaction it undoes,
 * and decoding and replaying its row.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

interface IDMLRecord: IRedoRecord {
    val partitionId: Int
    val rowIndex: Long
    val undoTid: Long

    fun replayDML(cube: CubeWorkspace, writer: IInputRowWriter, row: InputRow, isSkip: Boolean)

    fun getRow(row: InputRow, realDimensionCount: Int)

    fun getMeasures(row: InputRow)

    fun getUndoValues(row: InputRow)
}
