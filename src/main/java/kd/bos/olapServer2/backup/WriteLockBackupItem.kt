package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import kd.bos.olapServer2.storages.ICubeDataLock
import java.io.Closeable
import java.io.DataOutputStream
import java.util.concurrent.TimeUnit

/**
 * Holds the data write lock while the wrapped item writes its content, so no writer changes the
 * values in between.
 */
class WriteLockBackupItem(private val item: IBackupItem, private val dataLock: ICubeDataLock) : IBackupItem {
    private var lock: Closeable? = null

    override fun init(children: MutableList<IBackupItem>) {
        item.init(ArrayList())
        // The wrapper stands in the list, so the content is written through it and under the lock.
        children.add(this)
    }

    override fun writeManifest(writer: DataOutputStream) {
        item.writeManifest(writer)
    }

    override fun writeContent(coder: Encoder, writer: DataOutputStream) {
        lock = dataLock.getWriteLock(1800, TimeUnit.SECONDS)
        try {
            item.writeContent(coder, writer)
        } finally {
            releaseLock()
        }
    }

    private fun releaseLock() {
        lock?.close()
        lock = null
    }

    override fun close() {
        releaseLock()
        item.close()
    }
}
