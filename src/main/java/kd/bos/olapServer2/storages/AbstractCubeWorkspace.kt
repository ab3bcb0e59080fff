package kd.bos.olapServer2.storages

import java.io.Closeable
import java.io.File
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor

/**
 * One storage unit (the whole basic cube or one partition): its folder, its rows, its data lock
 * and its in-memory map from row to the last transaction that wrote it.
 */
abstract class AbstractCubeWorkspace(metadata: Cube, val path: String) : Closeable {
    var metadata: Cube = metadata
        protected set

    val inputRowList: InputRowList

    init {
        File(path).mkdirs()
        inputRowList = InputRowList(metadata, path)
    }

    val dataStorage: InputRowList
        get() = inputRowList

    val resourcePool: CubeResourcePool = CubeResourcePool(inputRowList)

    val dataLock: ICubeDataLock = CubeReadWriteLock()

    val tidMap: IMutableMapLong2Long = TidMap()

    val rowCount: Long
        get() = inputRowList.count

    val metadataStorage: CubeWorkspaceMetadataStorage
        get() = CubeWorkspaceMetadataStorage

    /**
     * Seals every full segment and flushes the rows to disk.
     */
    fun gc(healthReports: HealthReportCollection, metadataLock: ICubeMetadataLock) {
        RuntimeZipTaskExecutor.ZipTaskContext(healthReports, resourcePool, metadataLock, dataLock).run(Long.MAX_VALUE)
        dataLock.getWriteLock(1800, TimeUnit.SECONDS).use { inputRowList.flush() }
    }

    fun clearTidMap() {
        (tidMap as TidMap).clear()
    }

    protected fun rebind(newMetadata: Cube) {
        metadata = newMetadata
        inputRowList.rebind(newMetadata)
    }

    override fun close() {
        dataLock.getWriteLock(1800, TimeUnit.SECONDS).use {
            inputRowList.flush()
        }
    }

    /** Row index to tid; -1 for a row no transaction wrote since the start. */
    private class TidMap : IMutableMapLong2Long {
        private val map = HashMap<Long, Long>()

        @Synchronized
        override fun get(key: Long): Long = map[key] ?: -1L

        @Synchronized
        override fun set(key: Long, value: Long) {
            map[key] = value
        }

        @Synchronized
        fun clear() = map.clear()
    }
}

/**
 * Row count and sealed-row boundary of one unit. Rows below splitCount are in full segments that
 * will not be appended to any more.
 */
class CubeResourcePool internal constructor(private val inputRowList: InputRowList) {
    val rowCount: Long
        get() = inputRowList.count

    @Volatile
    var splitCount: Long = (inputRowList.count shr 16) shl 16

    val zipTaskExecutor: RuntimeZipTaskExecutor
        get() = RuntimeZipTaskExecutor.shared
}
