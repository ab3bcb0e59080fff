package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit

/**
 * The metadata lock of one cube: enterWrite takes it for writing, zip and backup for reading.
 */
interface ICubeMetadataLock {
    fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable

    fun getReadLock(timeout: Long, unit: TimeUnit): Closeable
}
