package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.ICubeDataLock
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Backs up the keys of one storage unit: the row count is taken under the data lock in init, and
 * as keys are only appended, rows [0, rowCount) are written later without it.
 * Content: key length (int), row count (long), then the member positions of each row.
 */
class KeysBackup(private val workspace: AbstractCubeWorkspace, private val dataLock: ICubeDataLock) : IBackupItem {
    var rowCount = 0L
        private set

    override fun init(children: MutableList<IBackupItem>) {
        dataLock.getReadLock(1800, TimeUnit.SECONDS).use { rowCount = workspace.rowCount }
        children.add(this)
    }

    override fun writeManifest(writer: DataOutputStream) {
        val folder = File(workspace.path)
        val name = if (workspace is PartitionCubeWorkspace) folder.parentFile.name + "/" + folder.name else folder.name
        writeManifestEntry(writer, BackupFileType.Keys, "$name/keys")
    }

    override fun writeContent(coder: Encoder, writer: DataOutputStream) {
        val rows = workspace.inputRowList
        val raw = ByteArrayOutputStream()
        DataOutputStream(raw).use { out ->
            out.writeInt(rows.keyCount)
            out.writeLong(rowCount)
            for (i in 0 until rowCount) rows.getKeyArray(i).forEach { out.writeInt(it) }
        }
        writeCompressed(coder, raw.toByteArray(), writer)
    }

    override fun close() {
    }
}
