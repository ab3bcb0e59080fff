package kd.bos.olapServer2.replication

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Writes redo pages into the segment files redoPath/LSNUtil.getFileName(fileLSN). Opening it finds
 * the end of the log on disk after ctx.currentPage (pages written before a crash) and moves the
 * context there, so writing goes on after them. RedoFileCleaner deletes old segments.
 */
class WritedRedoFile(private val redoPath: String, private val ctx: MasterLSNContext, val redoKeepSegments: Int) {
    private var segmentLsn = -1L
    private var channel: FileChannel? = null

    init {
        val folder = File(redoPath)
        folder.mkdirs()
        if (!folder.isDirectory || !folder.canWrite()) {
            throw IOException("the redo folder $redoPath cannot be written")
        }
        var end = firstLsn(redoPath, ctx.currentPage)
        while (readPage(redoPath, end) != null) {
            end = LSNUtil.nextPageLSN(end)
        }
        if (end != ctx.currentPage) {
            ctx.resetTo(end)
        }
    }

    fun writePage(page: RedoPage, force: Boolean = true) {
        val fileLsn = LSNUtil.fileLSN(page.lsn)
        if (fileLsn != segmentLsn) {
            channel?.close()
            channel = RandomAccessFile(File(redoPath, LSNUtil.getFileName(fileLsn)), "rw").channel
            segmentLsn = fileLsn
        }
        val channel = channel!!
        val bytes = page.buffer.duplicate().clear()
        var position = page.lsn - fileLsn
        while (bytes.hasRemaining()) {
            position += channel.write(bytes, position)
        }
        if (force) channel.force(false)
    }

    fun close() {
        channel?.close()
        channel = null
    }

    companion object {
        /**
         * The page at lsn from its segment file, or null when it was not written.
         */
        fun readPage(redoPath: String, lsn: Long): RedoPage? {
            val fileLsn = LSNUtil.fileLSN(lsn)
            val file = File(redoPath, LSNUtil.getFileName(fileLsn))
            if (!file.exists()) return null
            RandomAccessFile(file, "r").use { raf ->
                val offset = lsn - fileLsn
                if (raf.length() < offset + LSNUtil.PAGE_SIZE.toInt()) return null
                val bytes = ByteArray(LSNUtil.PAGE_SIZE.toInt())
                raf.seek(offset)
                raf.readFully(bytes)
                return RedoPage.of(lsn, ByteBuffer.wrap(bytes))
            }
        }

        /**
         * lsn, or the start of the first segment after it when the segment holding lsn was
         * deleted (RedoFileCleaner).
         */
        private fun firstLsn(redoPath: String, lsn: Long): Long {
            val name = LSNUtil.getFileName(LSNUtil.fileLSN(lsn))
            if (File(redoPath, name).exists()) return lsn
            val next = File(redoPath).list { _, n -> n.endsWith(".redo") && n > name }?.minOrNull() ?: return lsn
            return next.removeSuffix(".redo").toLong()
        }

        /**
         * The written pages from startLsn on, oldest first, up to the first page not written.
         */
        fun readPages(redoPath: String, startLsn: Long, endLsn: Long = Long.MAX_VALUE): Sequence<RedoPage> =
            generateSequence(firstLsn(redoPath, maxOf(startLsn, 0L))) { LSNUtil.nextPageLSN(it) }
                .takeWhile { it < endLsn }
                .map { readPage(redoPath, it) }
                .takeWhile { it != null }
                .map { it!! }
    }
}
