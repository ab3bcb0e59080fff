/*
 * Gives a cube a sandbox workspace whose writes and queries run against a SandboxInputRowList
 * layered over the real CubeWorkspace. Every writer and query session this proxy creates gets the
 * same list, so queries see rows written through the proxy. Metadata comes from a
 * SandboxCubeMetadataStorage built from the real workspace's metadata. Partition-level members
 * throw, since the sandbox exposes no partitions. The proxy owns the sandbox list, the metadata
 * storage and the metadata lock handed to it, and close releases all three.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.createManagedResource
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.query.sandboxs.SandboxQuerySession
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.ICubeMetadataLock
import kd.bos.olapServer2.storages.ICubeMetadataStorage
import kd.bos.olapServer2.storages.ICubeWorkspaceProxy
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.IPartitionCubeWorkspaceCollection
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * The proxy takes ownership of metadataLockInstance: it stays open for the proxy's whole life and
 * is closed last in close.
 */
class SandboxCubeWorkspaceProxy(private val realCubeWorkspace: CubeWorkspace, private val tempPool: ByteBufferResourcePool, private val metadataLockInstance: Closeable) : ICubeWorkspaceProxy {

    /**
     * Shared by all writers and query sessions from this proxy; rowCount reports its size.
     */
    private val sandBoxList: SandboxInputRowList

    private val _metadataStorage: SandboxCubeMetadataStorage

    private val _transactionManager: TransactionManager

    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
        get() = throw SandboxUtils.notSupportedException("partitionWorkspaces")

    init {
        // resources put here are closed again if initialization fails
        createManagedResource {
            sandBoxList = put(SandboxInputRowList(realCubeWorkspace, tempPool))
            _metadataStorage = put(SandboxCubeMetadataStorage(realCubeWorkspace.metadata))
            // Not registered with put, so it is neither closed on failed initialization nor in
            // close.
            _transactionManager = TransactionManager(0, realCubeWorkspace)
        }
    }

    override fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?, transaction: WriteTransaction?, option: InputRowWriterOption): IInputRowWriter {
        // Sandbox writes never join a write transaction; passing one fails with
        // IllegalArgumentException.
        require(transaction === null)
        return SandboxInputRowWriter(sandBoxList, realCubeWorkspace, strategy)
    }

    override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
        return SandboxQuerySession(query, realCubeWorkspace, isParallel, sandBoxList)
    }

    override val rowCount: Long get() {
        return sandBoxList.rowCount
    }

    /**
     * Left empty, so gc has no effect on a sandbox workspace.
     */
    override fun gc(metadataLock: ICubeMetadataLock) {

    }

    /**
     * The same proxy is kept after a metadata change, and the sandbox metadata storage is not
     * rebuilt from newMetadata.
     */
    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        return this
    }

    override val partitionRowSizeSnapshot: LongArray get() {
        throw SandboxUtils.notSupportedException("getPartitionRowSizeSnapshot")
    }

    override fun clearTidMap() {
        throw NotSupportedException()
    }

    override val transactionManager: TransactionManager get() {
        return _transactionManager
    }

    override val metadataStorage: ICubeMetadataStorage get() {
        return this._metadataStorage
    }

    /**
     * Sandbox rows and metadata storage are released before the metadata lock, so the lock is
     * still held while they close.
     */
    override fun close() {
        sandBoxList.close()
        _metadataStorage.close()
        metadataLockInstance.close()
    }

}
