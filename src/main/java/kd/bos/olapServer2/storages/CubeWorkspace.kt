package kd.bos.olapServer2.storages

import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MetadataUpdatedEventArgs
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.plugins.CubeWorkspaceEvent
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginCollection
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.storages.sandboxs.SandboxCubeWorkspaceProxy
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * One cube: its metadata, its locks, its plugins and events, and the proxy that holds its rows
 * (basic, partitioned or sandbox).
 */
class CubeWorkspace private constructor(
    val olapWorkspace: OlapWorkspace,
    val path: String,
    private val metadataBase: IMetadataDatabase?,
    metadata: Cube,
    proxyFactory: ((CubeWorkspace) -> ICubeWorkspaceProxy)?
) : Closeable {
    /** Opens the cube stored in path, whose metadata metadataBase holds. */
    constructor(olapWorkspace: OlapWorkspace, path: String, metadataBase: IMetadataDatabase) :
            this(olapWorkspace, path, metadataBase, metadataBase.loadCube(), null)

    var metadata: Cube = metadata
        private set

    val metadataLock: ICubeMetadataLock = CubeReadWriteLock()

    val inputRowWriterCreating = CubeWorkspaceEvent<InputRowWriterCreatingEventArgs>()

    val metadataUpdated = CubeWorkspaceEvent<MetadataUpdatedEventArgs>()

    val plugins = CubeWorkspacePluginCollection(CubeWorkspacePluginContext(this))

    private val _transactionManager by lazy { TransactionManager(readVersion(path), this) }

    private var proxy: ICubeWorkspaceProxy = proxyFactory?.invoke(this) ?: createProxy()

    val isSandboxEnv: Boolean = proxy is SandboxCubeWorkspaceProxy

    @Volatile
    private var closed = false

    val cubeId: Int
        get() = metadata.id

    val healthReports: HealthReportCollection
        get() = olapWorkspace.healthReports

    val transactionManager: TransactionManager
        get() = proxy.transactionManager

    val metadataStorage: ICubeMetadataStorage
        get() = proxy.metadataStorage

    val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
        get() = proxy.partitionWorkspaces

    val rowCount: Long
        get() = proxy.rowCount

    fun createWriter(
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        transaction: WriteTransaction? = null,
        option: InputRowWriterOption = InputRowWriterOption.default
    ): IInputRowWriter = proxy.createWriter(strategy, transaction, option)

    fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession = proxy.createQuerySession(query, isParallel)

    /**
     * Reloads the metadata after a saved change and hands it to the proxy. When partitioning was
     * switched on or off, the proxy of the other kind replaces it.
     */
    @Synchronized
    fun onMetadataUpdated() {
        val newMetadata = (metadataBase ?: proxy.metadataStorage).loadCube()
        metadata = newMetadata
        val current = proxy
        proxy = if (!isSandboxEnv && newMetadata.enabledPartition != (current is PartitionCubeWorkspaceProxy)) {
            current.close()
            createProxy()
        } else {
            current.onMetadataUpdated(newMetadata)
        }
    }

    /**
     * Empties the cube for a rebuild: its folder becomes <path>.rebuild, which keeps the old rows
     * and metadata until dropTruncated(), and a new folder takes a copy of the metadata files. A
     * start that finds <path>.rebuild puts it back (restoreTruncated). A sandbox has no rows of its
     * own to move.
     */
    @Synchronized
    fun truncate() {
        val keep = metadataBase!!.getFileNames().toSet() + FileMetadataDatabase.CubeJsonFileName
        proxy.close()
        val old = File(path + TruncatedSuffix)
        Files.move(File(path).toPath(), old.toPath(), StandardCopyOption.ATOMIC_MOVE)
        keep.forEach { name -> File(old, name).takeIf { it.isFile }?.copyTo(File(path, name)) }
        proxy = createProxy()
    }

    /** Deletes what truncate kept, metadata.json first: a start puts back only a whole folder. */
    fun dropTruncated() {
        val old = File(path + TruncatedSuffix)
        File(old, FileMetadataDatabase.MetadataFileName).delete()
        old.deleteRecursively()
    }

    /**
     * A sandbox over this cube: writes go to memory only, queries see them over the real rows.
     * Closing it releases metadataLock.
     */
    fun createSandbox(tempPool: ByteBufferResourcePool, metadataLock: Closeable): CubeWorkspace {
        val real = this
        return CubeWorkspace(olapWorkspace, path, null, metadata) { SandboxCubeWorkspaceProxy(real, tempPool, metadataLock) }
    }

    fun isClosed(): Boolean = closed

    @Synchronized
    override fun close() {
        if (!closed) {
            closed = true
            proxy.close()
        }
    }

    private fun createProxy(): ICubeWorkspaceProxy {
        val base = metadataBase!!
        return if (metadata.enabledPartition) PartitionCubeWorkspaceProxy(this, base, path, _transactionManager)
        else BasicCubeWorkspaceProxy(this, base, path, _transactionManager)
    }

    companion object {
        const val VersionFileName = "version"

        private const val TruncatedSuffix = ".rebuild"

        /**
         * Before the cubes under rootPath open: puts back the folder of each cube whose rebuild
         * did not end, as it was before the rebuild, and deletes what is left of the others'.
         */
        fun restoreTruncated(rootPath: String) {
            File(rootPath).listFiles { f -> f.name.endsWith(TruncatedSuffix) }?.forEach { old ->
                val dir = File(old.path.removeSuffix(TruncatedSuffix))
                if (File(old, FileMetadataDatabase.MetadataFileName).isFile) {
                    dir.deleteRecursively()
                    Files.move(old.toPath(), dir.toPath(), StandardCopyOption.ATOMIC_MOVE)
                } else {
                    old.deleteRecursively()
                }
            }
        }

        private fun readVersion(path: String): Long {
            val file = File(path, VersionFileName)
            return if (file.exists()) file.readText().trim().toLongOrNull() ?: 0L else 0L
        }
    }
}
