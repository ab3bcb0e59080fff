package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream

/**
 * One unit of a cube backup. init runs under the cube's metadata read lock and appends the leaf
 * items to children; the manifest and the content are written later, in the same order.
 */
interface IBackupItem : Closeable {
    fun init(children: MutableList<IBackupItem>)

    fun writeManifest(writer: DataOutputStream)

    fun writeContent(coder: Encoder, writer: DataOutputStream)
}

/**
 * A manifest entry: the type name and the entry name.
 */
internal fun writeManifestEntry(writer: DataOutputStream, type: BackupFileType, name: String) {
    writer.writeUTF(type.name)
    writer.writeUTF(name)
}

/**
 * A content entry: the raw length, the compressed length, then the LZMA-compressed bytes.
 */
internal fun writeCompressed(coder: Encoder, raw: ByteArray, writer: DataOutputStream) {
    val compressed = ByteArrayOutputStream()
    coder.Code(ByteArrayInputStream(raw), compressed, -1, -1, null)
    writer.writeLong(raw.size.toLong())
    writer.writeLong(compressed.size().toLong())
    compressed.writeTo(writer)
}
