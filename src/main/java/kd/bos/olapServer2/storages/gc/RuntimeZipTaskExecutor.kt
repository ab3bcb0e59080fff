/*
 * Runs zip tasks one at a time on a single daemon thread, which callers reach through the shared
 * companion instance. A ZipTaskContext carries a cube's health reports, resource pool and locks,
 * and submit queues its run with a segment budget. The run takes the metadata read lock and then
 * the data write lock, and holds both while it reads rowCount and advances splitCount.
 */
package kd.bos.olapServer2.storages.gc

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.storages.HealthReportCollection
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.CubeResourcePool
import kd.bos.olapServer2.storages.ICubeDataLock
import kd.bos.olapServer2.storages.ICubeMetadataLock

/**
 * Seals full segments of a unit on one daemon thread: a task moves the unit's splitCount up to
 * the last full-segment boundary, by at most taskCount segments.
 */
class RuntimeZipTaskExecutor {
    /**
     * As a daemon thread it never keeps the JVM alive, and queued tasks run in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "olap-zip").apply { isDaemon = true } }

    fun submit(context: ZipTaskContext, taskCount: Long) {
        executor.execute { context.run(taskCount) }
    }

    class ZipTaskContext(
        val healthReports: HealthReportCollection,
        val resourcePool: CubeResourcePool,
        val metadataLock: ICubeMetadataLock,
        val dataLock: ICubeDataLock
    ) {
        internal fun run(taskCount: Long) {
            try {
                metadataLock.getReadLock(1800, TimeUnit.SECONDS).use {
                    dataLock.getWriteLock(1800, TimeUnit.SECONDS).use {
                        // A segment is 65536 rows. For example, with rowCount 200000, splitCount
                        // 65536 and taskCount 1, there are 3 full segments and 1 sealed, so
                        // segments is 2 and splitCount becomes 131072.
                        val fullSegments = resourcePool.rowCount shr 16
                        val sealedSegments = resourcePool.splitCount shr 16
                        val segments = minOf(fullSegments, sealedSegments + minOf(taskCount, fullSegments))
                        resourcePool.splitCount = maxOf(resourcePool.splitCount, segments shl 16)
                    }
                }
            } catch (ex: Exception) {
                // Any exception, whether from the locks or the pool, becomes an error health
                // report and is not rethrown.
                healthReports.commit(HealthReport("zip", null, ex.toString(), HealthReportLevel.Error, PrivilegeType.None.code))
            }
        }
    }

    companion object {
        val shared = RuntimeZipTaskExecutor()
    }
}
