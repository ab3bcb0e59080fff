/*
 * Writes input rows into one cube workspace's row list while holding that workspace's data write
 * lock for the writer's lifetime. The constructor takes the lock, wraps the caller's strategy for
 * original-value loading and transactions, and lets plugins attach an observer through the
 * creating event. Each add or update goes through the row list, which calls back onAdded/onUpdated
 * here; when an observer exists, those stamp the row's transaction id and forward the change to
 * it. Write counts periodically trigger a flush, submission of compression tasks for finished
 * segments and, if other threads wait, a brief release of the lock. force flushes and notifies,
 * close releases the lock, and the rollback methods restore undo values.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableDictionaryObserver
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsUndefined
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.transactions.WriteTransaction

internal class BasicInputRowWriter : IInputRowWriter, ICubeDataObserverContext,
    IMutableDictionaryObserver<IDimensionKeys, IMeasureValues> {

    private var _writeLock: Closeable? = null
    private var writeCount = 0L
    private var validWriteCount = 0L
    private var initSegmentIndex = 0L
    private var inputRowList: InputRowList

    override val transaction: WriteTransaction?
    override val option: InputRowWriterOption
    override val currentCubeWorkspace: AbstractCubeWorkspace

    private val creatingEventArgs = InputRowWriterCreatingEventArgs(this)
    private val _observer: ICubeDataObserver?
    private val _strategy: IAddOrUpdateStrategy<IMeasureValues>?

    private val cubeWorkspace: CubeWorkspace

    private val dataLock: ICubeDataLock?
        get() = if (this.option.enableLock) this.currentCubeWorkspace.dataLock else null

    private val tidMap: IMutableMapLong2Long
        get() {
            return this.currentCubeWorkspace.tidMap
        }

    // each segment holds 2^16 rows
    private fun getLastSegmentIndex(inputRowList: InputRowList): Long {
        // For example, a list of 200000 rows gives 200000 shr 16 = 3 completed segments.
        return inputRowList.count shr 16
    }

    constructor(
        cubeWorkspace: CubeWorkspace,
        currentCubeWorkspace: AbstractCubeWorkspace,
        transaction: WriteTransaction?,
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        option: InputRowWriterOption
    ) {
        this.currentCubeWorkspace = currentCubeWorkspace
        this.transaction = transaction
        this.option = option
        this.cubeWorkspace = cubeWorkspace

        val lock = this.dataLock
        // Waits up to 1800 seconds; with locking disabled no lock is held. The row list is read
        // only after the lock is obtained, and any failure before the constructor finishes
        // releases the lock again.
        this._writeLock = lock?.getWriteLock(1800, TimeUnit.SECONDS)
        try {
            val inputRowList = this.currentCubeWorkspace.inputRowList;
            this.initSegmentIndex = getLastSegmentIndex(inputRowList);
            this.inputRowList = inputRowList
            val loadOriginalValuesEnabled = option.enableLoadOriginalValues || transaction != null;
            // With a transaction the chain is TransactionStrategy over LoadOriginalValuesStrategy
            // over the caller's strategy; originalValues below works only when one of these
            // wrappers is in place.
            this._strategy = if (loadOriginalValuesEnabled) {
                val loadOriginalValuesStrategy = LoadOriginalValuesStrategy(strategy)
                if (transaction != null) {
                    TransactionStrategy(loadOriginalValuesStrategy, this)
                }
                else
                {
                    loadOriginalValuesStrategy
                }
            } else {
                strategy
            }

            if (option.enableCreatingEvent) {
                cubeWorkspace.inputRowWriterCreating.invoke(cubeWorkspace.plugins.context, this.creatingEventArgs);
            }
            // Created after the creating event so that handlers working on creatingEventArgs can
            // affect the observer; it may be null, which turns off every observer callback below.
            this._observer = creatingEventArgs.createCubeDataObserver();
        } catch (ex: Throwable) {
            this._writeLock?.close();

            throw ex
        }

        this._index = -1
        this._currentKey = EmptyDimensionKeys
        this.cubeId = cubeWorkspace.cubeId
    }

    override fun addOrUpdate(row: IInputRow): Boolean {
        return this.addOrUpdate(row.keys, row.values, this._strategy)
    }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        return this.addOrUpdate(key, value, this._strategy)
    }

    override fun addOrUpdate(
        key: IDimensionKeys,
        value: IMeasureValues,
        strategy: IAddOrUpdateStrategy<IMeasureValues>?
    ): Boolean {
        // The writer passes itself as the dictionary observer only when a cube observer exists, so
        // onAdded/onUpdated run only then; a negative return from the row list makes the result
        // true.
        val result = this.inputRowList.addOrUpdate(key, value, strategy, if (this._observer == null) null else this) < 0;
        this.incrementWriteCount()

        return result;
    }

    override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
        this.addOrUpdate(key, value)
    }

    override fun add4Calc(key: IDimensionKeys, values: IMeasureValues) {
        // With no strategy the add is always allowed.
        if (this._strategy?.canAdd() ?: true) {
            val addIndex = this.inputRowList.add(key, values)
            this.onAdded(addIndex, key, values)
            this.incrementWriteCount()
        }
    }

    override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
        val index = RowIndexUtil.getPartitionRowIndex(rowIndex)

        // If the strategy supports it, the stored values at the index are merged with the new ones
        // before the update.
        val newValues = if (this._strategy != null && this._strategy.supportModifiedValue) {
            this._strategy.modifiedValue(this.inputRowList.getMeasureValues(index), values, index)
        } else {
            values
        }

        val key = this.inputRowList.update(index, newValues)
        this.onUpdated(index, key, newValues)
        this.incrementWriteCount()
    }

    /**
     * Redo replays write straight to the row list: no observer call, tid stamp or write count.
     */
    override fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        this.inputRowList.add(key, values)
    }

    override fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues) {
        this.inputRowList.update(rowIndex, values)
    }

    override fun getKeyIndex(key: IDimensionKeys): Long {
        // Lookups count as writes too, so they can also trigger yieldLock.
        this.incrementWriteCount()
        return this.inputRowList.getKeyIndex(key)
    }

    // every 2^19 writes, flush and give waiting threads a chance at the lock
    private fun incrementWriteCount() {
        this.writeCount += 1

        // (4096 shl 7) - 1 = 524287, so the mask is zero at 524288, 1048576 and so on; writeCount
        // restarts at zero only when the lock was actually handed over.
        if ((this.writeCount and (4096L shl 7) - 1) == 0L) {
            this.yieldLock()
        }
    }

    private fun yieldLock() {
        this._observer?.onForcePartition()
        this.inputRowList.flush()
        this.trySubmitDataZip()

        val lock = this.dataLock
        // When another thread waits, the lock is released and retaken, and the row list and
        // segment baseline are reread because the workspace may have changed in between.
        if (lock?.hasQueuedThreads ?: false) {
            this._writeLock?.close()
            this._writeLock = null
            this._writeLock = lock!!.getWriteLock(1800, TimeUnit.SECONDS)

            val inputRowList = this.currentCubeWorkspace.inputRowList
            this.initSegmentIndex = getLastSegmentIndex(inputRowList)
            this.inputRowList = inputRowList

            StandardCommandStatistics.inc(CommandStatisticsItem.writeCount, this.writeCount);

            this.writeCount = 0
        }
    }

    override fun onAdded(addIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        if (this._observer != null) {
            this.setRowTid(addIndex)
            this._index = addIndex
            this._currentKey = key
            this.validWriteCount += 1L
            this._observer.onAdded(key, value)
        }
    }

    override fun onUpdated(updateIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        // Nothing here runs without an observer, and updates whose values are all undefined reach
        // neither the tid map nor the observer.
        if (this._observer != null && !value.allValuesIsUndefined()) {
            this.setRowTid(updateIndex)
            this._index = updateIndex
            this._currentKey = key
            this.validWriteCount += 1L
            this._observer.onUpdated(key, value)
        }
    }

    /**
     * Fixed at -1, the same single partition position the basic workspace proxy accepts.
     */
    override val partitionId: Int
        get() = -1

    override val cubeId: Int

    private var _index: Long

    override val index: Long
        get() = this._index

    override val globalIndex: Long
        get() = this._index

    private var _currentKey: IDimensionKeys

    override val keyInPartition: IDimensionKeys
        get() = this._currentKey

    override val originalValues: IMeasureValues
        get() {
            if (this._strategy is LoadOriginalValuesStrategy) {
                return this._strategy.originalValues
            } else if (this._strategy is TransactionStrategy) {
                return this._strategy.originalValues
            }

            throw NotSupportedException("please set loadOriginalValuesEnabled = true")
        }

    private fun trySubmitDataZip() {
        val lastSegmentIndex = getLastSegmentIndex(this.inputRowList);
        if (lastSegmentIndex > this.initSegmentIndex) {
            // For example, a baseline of 3 and a list now at segment 5 submits 2 zip tasks.
            val taskCount = lastSegmentIndex - this.initSegmentIndex

            val metadataLock = this.cubeWorkspace.metadataLock;
            this.currentCubeWorkspace.resourcePool.zipTaskExecutor.submit(
                RuntimeZipTaskExecutor.ZipTaskContext(
                    this.cubeWorkspace.healthReports,
                    this.currentCubeWorkspace.resourcePool,
                    metadataLock,
                    this.currentCubeWorkspace.dataLock
                ), taskCount
            )

            this.initSegmentIndex = lastSegmentIndex

            // The baseline and list are then taken again from the workspace.
            val inputRowList = this.currentCubeWorkspace.inputRowList;
            this.initSegmentIndex = getLastSegmentIndex(inputRowList);
            this.inputRowList = inputRowList;
        }
    }

    override fun force() {
        // The observer is only told to force and flush when at least one notified write happened
        // since the last force.
        if (this.validWriteCount > 0) {
            this._observer?.onForcePartition();
            this._observer?.onFlush();
            this.validWriteCount = 0
        }
        // The rows reach the data files only after their redo reached the redo file.
        this.inputRowList.flush()
        this.trySubmitDataZip()

        if (this.writeCount > 0) {
            StandardCommandStatistics.inc(CommandStatisticsItem.writeCount, this.writeCount);
            this.writeCount = 0
        }
    }

    override fun close() {
        // Only releases the write lock; pending rows are written by force, not here.
        this._writeLock?.close();
    }

    private var _undoTid = -1L

    private fun setRowTid(index: Long) {
        // Without a transaction no tid is kept. The row's previous tid is saved as undoTid before
        // the transaction version is stored.
        val tx = this.transaction ?: return

        if (index == Long.MIN_VALUE) return

        // A negative index is decoded as -index - 1, so -5 maps to row 4; Long.MIN_VALUE was
        // excluded above because negating it overflows.
        val realIndex = if (index < 0) -index - 1 else index
        _undoTid = this.tidMap.get(realIndex);
        this.tidMap.set(realIndex, tx.version)
    }

    override fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean {
        // A row needs rollback only if its last writer was the transaction being rolled back.
        val tid = this.tidMap.get(rowIndex);
        return tid == rollbackTid
    }

    override fun rollback(partitionId: Int, rowIndex: Long, undoTid: Long, undoValues: IMeasureValues) {
        // Restores the undo values and tid, then reports the restore to the observer as an
        // ordinary update.
        val index = RowIndexUtil.getPartitionRowIndex(rowIndex)
        val key = this.inputRowList.update(index, undoValues)
        this.tidMap.set(index, undoTid);
        _undoTid = undoTid
        if (this._observer != null) {
            this._index = index
            this._currentKey = key
            this.validWriteCount += 1
            this._observer.onUpdated(key, undoValues);
        }
    }

    override val undoTid: Long
        get() {
            return _undoTid
        }
}
