package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * The data lock of one storage unit. Writers take it for writing; backup and zip take it too.
 */
interface ICubeDataLock {
    val hasQueuedThreads: Boolean

    fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable

    fun getReadLock(timeout: Long, unit: TimeUnit): Closeable
}

/**
 * A fair, reentrant read/write lock; the Closeable it hands out unlocks once.
 */
internal class CubeReadWriteLock : ICubeDataLock, ICubeMetadataLock {
    private val lock = ReentrantReadWriteLock(true)

    override val hasQueuedThreads: Boolean
        get() = lock.hasQueuedThreads()

    override fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable = acquire(lock.writeLock(), timeout, unit)

    override fun getReadLock(timeout: Long, unit: TimeUnit): Closeable = acquire(lock.readLock(), timeout, unit)

    private fun acquire(l: Lock, timeout: Long, unit: TimeUnit): Closeable {
        if (!l.tryLock(timeout, unit)) throw TimeoutException("lock timeout: $timeout $unit")
        var released = false
        return Closeable {
            if (!released) {
                released = true
                l.unlock()
            }
        }
    }
}
