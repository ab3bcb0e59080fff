package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.DataOutputStream

/**
 * The registered items of a backup, in registration order. init collects their leaf items, which
 * the manifest and the content then follow.
 */
class DistributedBackup<T : IBackupItem> : IBackupItem {
    private val items = ArrayList<T>()
    private var children: List<IBackupItem> = emptyList()

    val fileCount: Int
        get() = children.size

    fun registerProxy(item: T) {
        items.add(item)
    }

    override fun init(children: MutableList<IBackupItem>) {
        items.forEach { it.init(children) }
        this.children = children
    }

    override fun writeManifest(writer: DataOutputStream) {
        children.forEach { it.writeManifest(writer) }
    }

    override fun writeContent(coder: Encoder, writer: DataOutputStream) {
        children.forEach { it.writeContent(coder, writer) }
    }

    /**
     * Closes every item, even when one fails; the first failure is thrown.
     */
    override fun close() {
        var error: Throwable? = null
        for (item in items) {
            try {
                item.close()
            } catch (e: Throwable) {
                if (error == null) error = e else error.addSuppressed(e)
            }
        }
        if (error != null) throw error
    }
}
