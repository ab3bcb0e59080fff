/*
 * Sends measure writes into a SandboxInputRowList rather than into the real cube. Each write
 * passes on only the first measure value of the row. When the list needs a key's index in the real
 * cube, it gets it through a real-cube writer that is built lazily from the CubeWorkspace. The
 * list's write lock is taken when this writer is constructed and kept until close. Redo, rollback,
 * plain add and direct key lookups throw, so only addOrUpdate, the calc updates and force reach
 * the list.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

class SandboxInputRowWriter(private val sandBoxList: SandboxInputRowList, cubeWorkspace: CubeWorkspace, private val _strategy: IAddOrUpdateStrategy<IMeasureValues>?) : IInputRowWriter {

    /**
     * Built only when the sandbox list first calls back for a key index, so writers that never
     * need one never open it.
     */
    private val _realCubeIndexMap: Lazy<IInputRowWriter> = lazy { createRealCubeIndexMap(cubeWorkspace) }

    /**
     * Taken at construction, not on first write; close releases it.
     */
    private val _writeLock: Closeable = this.sandBoxList.writeLock

    override fun addOrUpdate(row: IInputRow): Boolean {
        return addOrUpdate(row.keys, row.values, _strategy)
    }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        return addOrUpdate(key, value,_strategy)
    }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues, strategy: IAddOrUpdateStrategy<IMeasureValues>?): Boolean {
        // The strategy argument is not passed to the list. The list calls the lambda only when it
        // needs a key's row index in the real cube, which is what triggers the lazy writer.
        return sandBoxList.addOrUpdate(key, value.get(0), { key2 -> _realCubeIndexMap.value.getKeyIndex(key2) })
    }

    override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
        sandBoxList.addOrUpdate4Calc(key, value.get(0))
    }

    override fun add4Calc(key: IDimensionKeys, values: IMeasureValues) {
        throw SandboxUtils.notSupportedException("add4Calc")
    }

    override fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        throw SandboxUtils.notSupportedException("add4Redo")
    }

    override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
        // Like addOrUpdate4Calc, this writes only the first measure value, straight to the given
        // row index of the list.
        sandBoxList.update4Calc(rowIndex, values.get(0))
    }

    override fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues) {
        throw SandboxUtils.notSupportedException("update4Redo")
    }

    override fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean {
        throw NotSupportedException()
    }

    override fun rollback(partitionId: Int, rowIndex: Long, undoTid: Long, undoValues: IMeasureValues) {
        throw NotSupportedException()
    }

    override fun getKeyIndex(key: IDimensionKeys): Long {
        throw SandboxUtils.notSupportedException("getKeyIndex")
    }

    override fun force() {
        // Flushes the sandbox list only; the lazy real-cube writer is not flushed here.
        sandBoxList.flush()
    }

    override fun close() {
        // isInitialized avoids building the real-cube writer just to close it.
        if (_realCubeIndexMap.isInitialized()) {
            _realCubeIndexMap.value.close()
        }
        // Released after the real-cube writer, so the lock covers everything the writer opened.
        _writeLock.close()
    }
}
