package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import kd.bos.olapServer2.common.Paths
import java.io.DataOutputStream

/**
 * Backs up the whole file rootPath/cubeName/fileName. The bytes are read in init, while the
 * metadata read lock is held.
 */
class FileBackup(
    private val cubeName: String, private val rootPath: String,
    private val fileName: String, private val type: BackupFileType
) : IBackupItem {
    private var bytes = ByteArray(0)

    override fun init(children: MutableList<IBackupItem>) {
        bytes = Paths.joinToFile(rootPath, cubeName, fileName).readBytes()
        children.add(this)
    }

    override fun writeManifest(writer: DataOutputStream) {
        writeManifestEntry(writer, type, "$cubeName/$fileName")
    }

    override fun writeContent(coder: Encoder, writer: DataOutputStream) {
        writeCompressed(coder, bytes, writer)
    }

    override fun close() {
    }
}
