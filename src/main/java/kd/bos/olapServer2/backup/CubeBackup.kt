/*
 * Gathers a cube's backup items when it is constructed and streams them into a single archive when
 * backup() runs. The constructor registers each existing metadata file and the cube JSON file. For
 * every partition that has rows, it also registers a keys item plus a measures item built from
 * those keys, wrapped with the partition's data lock. backup() reads the last committed
 * transaction id and initialises the items while the metadata read lock is still held, then
 * releases that lock. It then writes the header, version, file count, manifest, LZMA properties
 * and compressed content. close() releases the lock if backup() never ran and closes the items.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.metadata.partitions.CachePartitionItem
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.FileMetadataDatabase
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.OutputStream

internal class CubeBackup constructor(
    private val workspace: CubeWorkspace,
    private val outputStream: OutputStream,
    private var metadataReadLock: Closeable?, rootPath: String
) : Closeable {
    private val items: DistributedBackup<IBackupItem> = DistributedBackup()
    private val cube = workspace.metadata

    init {
        val cubeName = cube.name
        workspace.metadataStorage.getFileNames().forEach {
            val metaFile = Paths.joinToFile(rootPath, cubeName, it)
            // Metadata names with no file on disk are skipped, so only files that exist are
            // registered.
            if (!metaFile.exists()) {
                return@forEach
            }
            items.registerProxy(FileBackup(cubeName, rootPath, it, BackupFileType.MetaData))
        }
        //备份元数据时，同时备份jsonFile文件
        val cubeFile = fileSafeConstructor(Paths.get(rootPath, cubeName, FileMetadataDatabase.CubeJsonFileName).toString())
        if (cubeFile.exists()) {
            items.registerProxy(FileBackup(cubeName, rootPath, FileMetadataDatabase.CubeJsonFileName, BackupFileType.MetaData))
        }
        if (cube.enabledPartition) {
            workspace.partitionWorkspaces
                .forEach {
                    require(it is PartitionCubeWorkspace)
                    // Partitions whose key contains the cache partition key are never backed up,
                    // and neither are partitions with no rows.
                    if (it.partitionItem.key.contains(CachePartitionItem.key)) return@forEach
                    if (it.rowCount <= 0) return@forEach
                    val cubeDataLock = it.dataLock
                    val keys = KeysBackup(it, cubeDataLock)
                    val measures = MeasuresBackup(keys, it, rootPath)
                    items.registerProxy(keys)
                    items.registerProxy(WriteLockBackupItem(measures, cubeDataLock))
                }
        } else {
            val partitionWorkspace = workspace.partitionWorkspaces
                .first()
            if (partitionWorkspace.rowCount > 0) {
                val cubeDataLock = partitionWorkspace.dataLock
                val keys = KeysBackup(partitionWorkspace, cubeDataLock)
                items.registerProxy(keys)
                val measures = MeasuresBackup(keys, partitionWorkspace, rootPath)
                items.registerProxy(WriteLockBackupItem(measures, cubeDataLock))
            }
        }
    }

    fun backup() {
        val version = workspace.transactionManager.lastCommittedTransactionId
        val children = mutableListOf<IBackupItem>()

        items.init(children)
        metadataReadLock?.close()
        // Nulling the field keeps close() from closing the same lock a second time.
        metadataReadLock = null
        write(version)
    }

    private fun write(version: Long) {
        val writer = DataOutputStream(BufferedOutputStream(outputStream))
        writer.write(BackupConstant.backupFileHeader_v5.toByteArray())
        writer.writeLong(version)
        writer.writeInt(items.fileCount)
        //写入所有文件的信息
        items.writeManifest(writer)
        val coder = Encoder()
        coder.SetNumFastBytes(5)
        // Encoder properties go into the stream ahead of the compressed content that uses them.
        coder.WriteCoderProperties(writer)
        //写入所有文件的具体数据
        items.writeContent(coder, writer)

        // The writer is flushed but not closed, so buffered bytes reach outputStream while that
        // stream stays open for its owner.
        writer.flush()
    }

    override fun close() {
        metadataReadLock?.close()
        metadataReadLock = null
        items.close()
    }
}
