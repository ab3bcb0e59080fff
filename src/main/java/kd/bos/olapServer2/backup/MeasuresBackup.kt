package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File

/**
 * Backs up the measure values of the rows that keys captured. Values change in place, so
 * CubeBackup writes this item under the data write lock.
 * Content: measure count (int), row count (long), then per measure its globalID and one value per
 * row as Encoding writes it.
 */
class MeasuresBackup(private val keys: KeysBackup, private val workspace: AbstractCubeWorkspace, private val rootPath: String) : IBackupItem {
    override fun init(children: MutableList<IBackupItem>) {
        children.add(this)
    }

    override fun writeManifest(writer: DataOutputStream) {
        val name = File(workspace.path).relativeTo(File(rootPath)).invariantSeparatorsPath
        writeManifestEntry(writer, BackupFileType.Measures, "$name/measures")
    }

    override fun writeContent(coder: Encoder, writer: DataOutputStream) {
        val encoding = Encoding()
        val rows = workspace.inputRowList
        val measures = workspace.metadata.measures
        val raw = ByteArrayOutputStream()
        DataOutputStream(raw).use { out ->
            out.writeInt(measures.count)
            out.writeLong(keys.rowCount)
            for (measure in measures) {
                out.writeUTF(measure.globalID.toString())
                for (i in 0 until keys.rowCount) encoding.write(out, rows.getValue(i, measure.position))
            }
        }
        writeCompressed(coder, raw.toByteArray(), writer)
    }

    override fun close() {
    }
}
