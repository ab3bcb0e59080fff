/*
 * Presents a single, unpartitioned cube workspace through the partition-aware workspace
 * interfaces. The proxy owns one BasicCubeWorkspace built from the owner's current metadata and
 * forwards gc, close, metadata updates, row counts and tid-map clearing to it. Writers and query
 * sessions are created directly over that workspace. The proxy also serves as its own one-element
 * partition collection, so callers that walk partitions see exactly that workspace.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.selects.BasicQuerySession
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

internal class BasicCubeWorkspaceProxy(
    private val owner: CubeWorkspace,
    metadataBase: IMetadataDatabase,
    path: String,
    override val transactionManager: TransactionManager
) : ICubeWorkspaceProxy, IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace> {
    /**
     * Built once from the owner's metadata at construction; onMetadataUpdated later pushes new
     * metadata into this same instance instead of replacing it.
     */
    private val _realWorkspace = BasicCubeWorkspace(metadata, path)

    private inline val metadata: Cube
        get() = owner.metadata

    override fun gc(metadataLock: ICubeMetadataLock) {
        _realWorkspace.gc(owner.healthReports, metadataLock)
    }

    override fun close() {
        _realWorkspace.close()
    }

    override val metadataStorage: ICubeMetadataStorage = BasicCubeMetadataStorage(metadataBase, _realWorkspace)

    /**
     * Passes every IMetadataDatabase call to the database, and routes metadata events to the real
     * workspace's own storage, handing it that workspace as the target.
     */
    private class BasicCubeMetadataStorage(
        private val _metadataBase: IMetadataDatabase,
        private val _realCubeWorkspace: AbstractCubeWorkspace
    ) : ICubeMetadataStorage, IMetadataDatabase by _metadataBase {

        override fun invokeEvent(event: MetadataEvent) {
            _realCubeWorkspace.metadataStorage.invokeEvent(_realCubeWorkspace, event)
        }
    }

    override fun createWriter(
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        transaction: WriteTransaction?,
        option: InputRowWriterOption
    ): IInputRowWriter {
        return BasicInputRowWriter(this.owner, _realWorkspace, transaction, strategy, option)
    }

    override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
        return BasicQuerySession(_realWorkspace, query, isParallel)
    }

    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        _realWorkspace.onMetadataUpdated(newMetadata)
        return this
    }

    override val rowCount: Long get() {
        return _realWorkspace.rowCount
    }

    /**
     * Snapshot of one entry, because all rows sit in the one workspace.
     */
    override val partitionRowSizeSnapshot: LongArray get() {
        return longArrayOf(_realWorkspace.rowCount)
    }

    override fun clearTidMap() {
        _realWorkspace.clearTidMap()
    }

    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
        get() = this

    /**
     * The single partition is addressed as position -1; any other position throws.
     */
    override fun getOrCreate(partitionPosition: Int): AbstractCubeWorkspace {
        if (partitionPosition != -1) {
            throw IllegalArgumentException("Failed requirement.")
        }
        return this._realWorkspace
    }

    /**
     * Any other partition key throws, since there is only one workspace.
     */
    override fun getOrCreate(partitionKey: String): AbstractCubeWorkspace {
        if (partitionKey != "") {
            throw IllegalArgumentException("Failed requirement.")
        }
        return this._realWorkspace
    }

    override fun getMaxPartitionSize(): Int {
        return 1;
    }

    override fun iterator(): Iterator<AbstractCubeWorkspace> {
        return listOf(this._realWorkspace).iterator();
    }
}
