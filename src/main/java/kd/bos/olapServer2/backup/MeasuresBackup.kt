package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.math.BigDecimal

/**
 * Backs up the measure values of the rows that keys captured. Values change in place, so
 * CubeBackup writes this item under the data write lock.
 * Content: measure count (int), row count (long), then per measure its globalID and one value per
 * row: 0 = null, 1 = decimal (plain string), 2 = other (string).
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
        val rows = workspace.inputRowList
        val measures = workspace.metadata.measures
        val raw = ByteArrayOutputStream()
        DataOutputStream(raw).use { out ->
            out.writeInt(measures.count)
            out.writeLong(keys.rowCount)
            for (measure in measures) {
                out.writeUTF(measure.globalID.toString())
                for (i in 0 until keys.rowCount) {
                    when (val v = rows.getValue(i, measure.position)) {
                        null -> out.writeByte(0)
                        is BigDecimal -> { out.writeByte(1); out.writeUTF(v.toPlainString()) }
                        else -> { out.writeByte(2); out.writeUTF(v.toString()) }
                    }
                }
            }
        }
        writeCompressed(coder, raw.toByteArray(), writer)
    }

    override fun close() {
    }
}
