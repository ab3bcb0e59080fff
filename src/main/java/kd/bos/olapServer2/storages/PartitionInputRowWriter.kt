/*
 * Routes dimension-key rows into per-partition row lists of a cube and holds at most one partition
 * write lock at a time. Each write matches its key to a partition position and switches to that
 * partition when the position changes. Switching flushes the previous list, releases its lock and
 * takes the new partition's lock. Writes are counted per partition, and each flush reports the
 * counts to statistics and the data observer and may submit compression tasks for completed
 * segments. The same instance serves as the observer's context: index, partition, original values
 * and undo transaction number. With a transaction, each touched row's transaction number is
 * recorded so that a rollback can restore the row.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit
import kotlin.system.measureNanoTime

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableDictionaryObserver
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsUndefined
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.BaseAndCachePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItem
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * 按分区写入数据的写入器, 每次只持有当前分区的写锁
 */
internal class PartitionInputRowWriter(
    private val cubeWorkspace: CubeWorkspace,
    override val transaction: WriteTransaction?,
    strategy: IAddOrUpdateStrategy<IMeasureValues>?,
    private val subCubeWorkspaces: IPartitionCubeWorkspaceCollection<PartitionCubeWorkspace>,
    override val option: InputRowWriterOption) :
    IInputRowWriter,
    ICubeDataObserverContext,
    IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>
{
    /**
     * Built before the plugin event so that plugins receive this writer; the data observer is
     * taken from these arguments after the event.
     */
    private val creatingEventArgs: InputRowWriterCreatingEventArgs = InputRowWriterCreatingEventArgs(this)

    /**
     * Null when no plugin supplied an observer; then no change events, transaction-number
     * bookkeeping or valid-write counts happen.
     */
    private val dataObserver:ICubeDataObserver?
    private var _lockTime: Long = 0
    /** 当前[PartitionInputRowWriter]持有写锁 */
    private var currentLock: Closeable? = null
    /** 当前分区写的[InputRowList] */
    private var currentInputRowList: InputRowList? = null
    /** 当前分区 */
    override var currentCubeWorkspace: PartitionCubeWorkspace? = null
    /** 当前分区在初始化时写入的段的Index */
    private var currentPartitionInitSegmentIndex = 0L
    /** [currentCubeWorkspace]在[subCubeWorkspaces]中的位置 */
    private var currentPartitionPosition:Int = -1
    /**
     * Needed to turn the partition-local key returned by an update back into a full key.
     */
    private var currentPartitionItem: IPartitionItem = EmptyPartitionItem
    /**当前标注维度*/
    private var currentMarkKey:MarkDimensionKeys =  MarkDimensionKeys(cubeWorkspace.metadata, EmptyDimensionKeys)

    /**策略*/
    private val strategy: IAddOrUpdateStrategy<IMeasureValues>?
    private val matchContext: Array<Any?>

    /** 当前分区写入的数量 */
    private var partitionWriteCount:Long = 0

    /** 总写入数量 */
    private var writeCount:Long = 0
    /**
     * Writes in the current partition that reached the observer; a flush turns a non-zero value
     * into hasValidWrite plus an onForcePartition call.
     */
    private var partitionValidWriteCount:Long = 0
    private var hasValidWrite = false

    init {
        // The base or cache context decides which partition a key matches, so the same key can
        // land in a different partition depending on writeToBase.
        matchContext = if(option.writeToBase){
            BaseAndCachePartitionMetadata.baseContext
        }else{
            BaseAndCachePartitionMetadata.cacheContext
        }
        // A transaction forces original-value loading, because rollback needs the old values; the
        // transaction strategy then wraps the loading strategy.
        val enableLoadOriginalValues = option.enableLoadOriginalValues || transaction != null
        this.strategy = if(enableLoadOriginalValues){
            val loadOriginalValuesStrategy = LoadOriginalValuesStrategy(strategy)
            if(transaction != null){
                TransactionStrategy(loadOriginalValuesStrategy, this)
            }else{
                loadOriginalValuesStrategy
            }
        }else{
            strategy
        }
        //通知插件|创建完成
        if(this.option.enableCreatingEvent){
            // Runs before the observer is created, so plugins can configure the arguments it is
            // built from.
            this.cubeWorkspace.inputRowWriterCreating(this.cubeWorkspace.plugins.context, this.creatingEventArgs)
        }
        this.dataObserver = creatingEventArgs.createCubeDataObserver()
    }

    private val metadata: Cube get() = this.cubeWorkspace.metadata

    /** 当前分区的事务号映射 */
    private val currentTidMap: IMutableMapLong2Long
        get(){
        // Throws when no partition is selected yet, so every caller must first select a partition
        // through getSubInputRowList.
        val tidMap = this.currentCubeWorkspace?.tidMap
        return if(tidMap == null) {
            throw RuntimeException()
        } else{
            tidMap
        }
    }

    /**
     * Takes an already matched position so getKeyIndex does not match the key twice.
     */
    private fun getSubInputRowList(key:IDimensionKeys, partitionPosition:Int):InputRowList{
        val subInputRowList = getSubInputRowList(partitionPosition)
        this.currentMarkKey.setBaseKeys(key)
        return subInputRowList
    }

    private fun getSubInputRowList(key:IDimensionKeys):InputRowList{
        val partitionPosition = this.cubeWorkspace.metadata.partitionItems.match(key, this.matchContext)
        val subInputRowList = getSubInputRowList(partitionPosition)
        this.currentMarkKey.setBaseKeys(key)
        return subInputRowList
    }

    /**
     * 根据当前分区获取[InputRowList]
     */
    private fun getSubInputRowList(partitionPosition:Int):InputRowList{
        val inputRowList = this.currentInputRowList
        return when {
            // Any of these conditions means the writer is not bound to this partition's list, so
            // the lock and the list must be switched.
            this.currentCubeWorkspace == null || partitionPosition != currentPartitionPosition || inputRowList == null -> {
                switchInputRowList(partitionPosition)
            }
            // Below this count the held lock is kept; after it, the writer either gives the lock
            // up to waiting threads or flushes in place.
            partitionWriteCount < 524287L -> {
                inputRowList
            }
            else->{
                val cp =this.currentCubeWorkspace!!
                if (cp.dataLock.hasQueuedThreads) {
                    //有排队等待锁的线程时释放当前锁
                    this.switchInputRowList(partitionPosition)
                } else {
                    this.flushCurrentInputRowList()
                    // The refresh resets the starting segment index, so the next flush counts only
                    // segments written after this point.
                    this.refreshInputRowList(cp)
                }
            }
        }
    }

    /**
     * Each segment holds 65536 rows; for example, a count of 200000 gives segment 3.
     */
    private fun getLastSegmentIndex(inputRowList:InputRowList):Long = inputRowList.count shr 16

    /**
     * 切换分区
     * @return 当前分区
     */
    private fun switchInputRowList(partitionPosition:Int):InputRowList {
        // Flushes and relocks before any field changes, so the flush still sees the old
        // partition's list and counters.
        val newSubCubeWorkspace = this.switchLock(partitionPosition)
        this.currentCubeWorkspace = newSubCubeWorkspace
        this.currentPartitionPosition = partitionPosition
        this.currentMarkKey = MarkDimensionKeys(newSubCubeWorkspace.metadata, EmptyDimensionKeys)
        this.currentPartitionItem = newSubCubeWorkspace.partitionItem
        return refreshInputRowList(newSubCubeWorkspace)
    }

    private fun refreshInputRowList(newSubCubeWorkspace: PartitionCubeWorkspace): InputRowList {
        val inputRowList = newSubCubeWorkspace.inputRowList
        this.currentInputRowList = inputRowList
        //计算当前段的起始index
        this.currentPartitionInitSegmentIndex = getLastSegmentIndex(inputRowList)
        return inputRowList
    }

    private fun flushCurrentInputRowList() {
        this.currentInputRowList?.let {
            // Counters are settled only when something was written; the list is flushed
            // regardless.
            if (partitionWriteCount > 0) {
                writeCount += partitionWriteCount
                if (partitionValidWriteCount > 0) {
                    hasValidWrite = true
                    dataObserver?.onForcePartition()
                    partitionValidWriteCount = 0
                }
                StandardCommandStatistics.inc(CommandStatisticsItem.writeCount, partitionWriteCount)
                partitionWriteCount = 0
            }
            // The rows reach the data files only after their redo reached the redo file.
            it.flush()
            val lastSegmentIndex = getLastSegmentIndex(it)
            // For example, with an initial index of 2 and a count of 262144 (segment 4), two
            // compression tasks are submitted.
            if (lastSegmentIndex > this.currentPartitionInitSegmentIndex) {
                //当前已经写入了新的段, 可以执行zip
                submitDataZip(lastSegmentIndex - currentPartitionInitSegmentIndex)
            }
        }
    }

    /**
     * 切换当前分区
     * @return 当前分区
     */
    private fun switchLock(partitionPosition:Int):PartitionCubeWorkspace {
        this.flushCurrentInputRowList()
        // The previous lock is released before the new one is requested, so two partition locks
        // are never held together.
        this.currentLock?.close()
        val newSubCubeWorkspace = this.subCubeWorkspaces.getOrCreate(partitionPosition)
        if(this.option.enableLock) {
            _lockTime += measureNanoTime {
                // The wait is bounded at 1800 seconds, and the wait time adds to _lockTime.
                this.currentLock = newSubCubeWorkspace.dataLock.getWriteLock(1800, TimeUnit.SECONDS)
            }
        }
        return newSubCubeWorkspace
    }

    /**===============以下为真实写入代码===============*/

    override fun addOrUpdate(row: IInputRow): Boolean = addOrUpdate(row.keys, row.values, strategy)

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean = addOrUpdate(key, value, strategy)
    /**
     * 添加或者总是新值, 返回是否新增
     */
    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues, strategy: IAddOrUpdateStrategy<IMeasureValues>?): Boolean {
        // The writer is passed as observer only when a data observer exists, which keeps the event
        // path off when no one listens.
        val addIndex = getSubInputRowList(key).addOrUpdate(currentMarkKey, value, strategy, if (dataObserver == null) null else this)
        partitionWriteCount += 1
        // A negative index marks a newly added row; setRowTid maps it back to a row index.
        return addIndex < 0
    }

    override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
        addOrUpdate(key, value)
    }

    override fun add4Calc(key: IDimensionKeys, values: IMeasureValues) {
        // A null strategy allows the add; only an explicit false from canAdd skips it.
        if(strategy?.canAdd() != false) {
            val addIndex = getSubInputRowList(key).add(currentMarkKey, values)
            onAdded(addIndex, key, values)
            partitionWriteCount += 1
        }
    }

    override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
        // The global row index packs the partition position and the in-partition row; both parts
        // are extracted here.
        val index = RowIndexUtil.getPartitionRowIndex(rowIndex)
        val inputRowList = getSubInputRowList(RowIndexUtil.getPartitionPosition(rowIndex))
        val newValues = if(strategy != null && strategy.supportModifiedValue){
            strategy.modifiedValue(inputRowList.getMeasureValues(index), values, index)
        }else{
            values
        }
        val key = inputRowList.update(index, newValues)
        // The update returns a partition-local key, which is wrapped so observers get the full
        // key.
        this.currentMarkKey.setBaseKeys(UnMarkDimensionKeys(cubeWorkspace.metadata, currentPartitionItem, key))
        onUpdated(index, currentMarkKey.baseKeys, newValues)
        partitionWriteCount += 1
    }

    /**
     * Redo replay neither counts writes nor notifies the observer.
     */
    override fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        val inputRowList = getSubInputRowList(partitionId)
        this.currentMarkKey.setBaseKeys(key)
        inputRowList.add(currentMarkKey, values)
    }

    override fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues) {
        val inputRowList = getSubInputRowList(partitionId)
        inputRowList.update(rowIndex, values)
    }

    /**
     * 获取行号
     * @param key 主键
     * @return 由分区位置和分区内行号组成的行号
     */
    override fun getKeyIndex(key: IDimensionKeys): Long {
        // Counted before the lookup, so every lookup adds to the partition's write count.
        partitionWriteCount += 1
        val partitionPosition = this.cubeWorkspace.metadata.partitionItems.match(key, this.matchContext)
        val rowIndex = getSubInputRowList(key, partitionPosition).getKeyIndex(currentMarkKey)
        return RowIndexUtil.getRowIndex(partitionPosition, rowIndex)
    }

    /**===============数据观察者===============*/

    /**
     * 新增数据事件
     */
    override fun onAdded(addIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        this.dataObserver?.run {
            // Called before _index is set, so the undo number is in place when the observer reads
            // it.
            setRowTid(addIndex)
            _index = addIndex
            this.onAdded(currentMarkKey.baseKeys, value)
            partitionValidWriteCount += 1
        }
    }

    /**
     * 更新数据事件
     */
    override fun onUpdated(updateIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        this.dataObserver?.run {
            // Updates whose values are all undefined produce no event and no transaction-number
            // change.
            if(!value.allValuesIsUndefined()){
                setRowTid(updateIndex)
                _index = updateIndex
                this.onUpdated(currentMarkKey.baseKeys, value)
                partitionValidWriteCount += 1
            }
        }
    }

    /**===============观察者上下文===============*/
    override val cubeId: Int get() = this.cubeWorkspace.cubeId

    override val partitionId: Int get() = this.currentPartitionPosition

    override val index: Long get() = _index

    /**
     * Combines the current partition and the in-partition row in the same encoding that
     * update4Calc decodes.
     */
    override val globalIndex: Long get() = RowIndexUtil.getRowIndex(currentPartitionPosition, _index)

    override val keyInPartition: IDimensionKeys get() = currentMarkKey

    /**
     * Available only when the strategy was wrapped in init, i.e. with original-value loading or a
     * transaction.
     */
    override val originalValues: IMeasureValues get() {
        return when(strategy){
            is LoadOriginalValuesStrategy -> strategy.originalValues
            is TransactionStrategy -> strategy.originalValues
            else -> throw NotSupportedException("please set loadOriginalValuesEnabled = true")
        }
    }

    private fun submitDataZip(taskCount:Long){
        val metadataLock = cubeWorkspace.metadataLock
        // The task context carries the partition's data lock and the cube's metadata lock, so
        // compression can coordinate with writers.
        currentCubeWorkspace?.run{
            resourcePool.zipTaskExecutor.submit(RuntimeZipTaskExecutor.ZipTaskContext(this@PartitionInputRowWriter.cubeWorkspace.healthReports, resourcePool, metadataLock, dataLock), taskCount)
        }
    }

    /** 强制刷写数据 */
    override fun force(){
        flushCurrentInputRowList()
        this.currentCubeWorkspace?.run{
            // Resets the segment start so segments already sent for compression are not counted
            // again.
            refreshInputRowList(this)
        }
        // Set by any earlier flush with observed writes, not only this one.
        if(hasValidWrite){
            dataObserver?.onFlush()
        }
    }

    override fun close() {
        // Releases only the held lock; rows still buffered are not flushed here.
        this.currentLock?.close()
    }

    /**===============事务相关===============*/
    private fun setRowTid(index: Long) {
        if(transaction == null){
            return
        }
        // This value carries no row position and is ignored.
        if(index == Long.MIN_VALUE){
            return
        }
        // Decodes the negative add index; for example, -1 gives row 0 and -5 gives row 4.
        val realIndex = if(index < 0){
            (-index - 1)
        }else{
            index
        }
        val tidMap = currentTidMap
        // Keeps the row's previous transaction number so the observer can record it for undo.
        _undoTid = tidMap[realIndex]
        tidMap[realIndex] = transaction.version
    }

    override fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean {
        // Called only to select the partition, so currentTidMap reads that partition's map.
        getSubInputRowList(partitionId)
        val tid = currentTidMap[rowIndex]
        return tid == rollbackTid
    }

    override fun rollback(partitionId: Int, rowIndex: Long, undoTid: Long, undoValues: IMeasureValues) {
        val key = getSubInputRowList(partitionId).update(rowIndex, undoValues)
        this.currentMarkKey.setBaseKeys(UnMarkDimensionKeys(cubeWorkspace.metadata, currentPartitionItem, key))
        // Restores the number saved before the rolled-back write, so later rollback checks see the
        // older transaction.
        currentTidMap[rowIndex] = undoTid
        _undoTid = undoTid
        dataObserver?.run {
            _index = rowIndex
            this.onUpdated(currentMarkKey.baseKeys, undoValues)
            partitionValidWriteCount += 1
        }
    }
    /**
     * Row index of the latest observer event, read through index and globalIndex.
     */
    private var _index:Long = -1
    private var _undoTid:Long = -1
    override val undoTid: Long get() = _undoTid

}
