/*
 * Presents a partitioned cube to its owning CubeWorkspace by spreading work over a
 * PartitionCubeWorkspaceCollection. Writers and query sessions get the collection or its backing
 * array, and the metadata storage is built over that same array. Row counts, gc, tid-map clearing
 * and close touch only the partition workspaces already created. A metadata change returns a new
 * proxy that keeps the owner, metadata database and transaction manager but holds a cloned
 * collection.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.PartitionQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

class PartitionCubeWorkspaceProxy : ICubeWorkspaceProxy {
    constructor(owner: CubeWorkspace, metadataBase: IMetadataDatabase, path: String, transactionManager: TransactionManager)
            : this(owner, metadataBase, PartitionCubeWorkspaceCollection(owner.metadata, path), transactionManager)

    private constructor(owner: CubeWorkspace, metadataBase: IMetadataDatabase, subCubeWorkspaces: PartitionCubeWorkspaceCollection, tranManager: TransactionManager) {
        _owner = owner
        _subCubeWorkspaces = subCubeWorkspaces
        // The metadata storage is handed the collection's own backing array, which getOrCreate
        // later fills in place.
        _metadataStorage = PartitionCubeMetadataStorage(metadataBase, subCubeWorkspaces.getArray())
        _tranManager = tranManager
    }

    private val _owner: CubeWorkspace

    private val _metadataStorage: PartitionCubeMetadataStorage
    override val metadataStorage: ICubeMetadataStorage get() {
        return _metadataStorage
    }

    private val _tranManager: TransactionManager
    override val transactionManager: TransactionManager get() {
        return _tranManager
    }

    private val _subCubeWorkspaces: PartitionCubeWorkspaceCollection

    override fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?, transaction: WriteTransaction?, option: InputRowWriterOption): IInputRowWriter {
        return PartitionInputRowWriter(_owner, transaction, strategy, _subCubeWorkspaces, option)
    }

    override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
        return PartitionQuerySession(_owner.metadata, query, _subCubeWorkspaces.getArray(), isParallel)
    }

    /**
     * Only created workspaces are summed; partitions with a null slot add nothing.
     */
    override val rowCount: Long
        get() = _subCubeWorkspaces.sumOf { it.rowCount }

    override fun gc(metadataLock: ICubeMetadataLock) {
        for (item in _subCubeWorkspaces) {
            item.gc(_owner.healthReports, metadataLock);
        }
    }

    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        // When the partition definition is unchanged, the existing workspaces are updated in place
        // and the array is shared. Otherwise clone rebuilds the array for the new items, reusing
        // workspaces by key and closing the ones that were dropped.
        val proxy: ICubeWorkspaceProxy = if (newMetadata.partition.equalsMetadata(_subCubeWorkspaces.cube.partition)) {
            //partition equals, just update the partitionItems
            for (workspace in _subCubeWorkspaces) {
                // This lookup takes each existing workspace's key as still present among the new
                // partition items.
                val partitionItem = newMetadata.partitionItems[workspace.partitionItem.key];
                workspace.onMetadataUpdated(newMetadata.getPartitionCubeMetadata(partitionItem), partitionItem);
            }

            val newSubCubeWorkspaces = _subCubeWorkspaces.clone(newMetadata, false);
            PartitionCubeWorkspaceProxy(_owner, this._metadataStorage.metadataBase, newSubCubeWorkspaces, this._tranManager)
        } else {
            val newSubCubeWorkspaces = _subCubeWorkspaces.clone(newMetadata, true);
            PartitionCubeWorkspaceProxy(_owner, this._metadataStorage.metadataBase, newSubCubeWorkspaces, this._tranManager)
        }

        return proxy;
    }

    /**
     * There is one entry per partition position, with 0 for an uncreated slot. For example, slots
     * [5 rows, null, 2 rows] give [5, 0, 2].
     */
    override val partitionRowSizeSnapshot: LongArray
        get() = _subCubeWorkspaces.getArray().map { (it?.rowCount) ?: 0L }.toLongArray()

    override fun clearTidMap() {
        _subCubeWorkspaces.forEach {
            it.clearTidMap();
        }
    }

    /**
     * The same collection object is exposed under the wider interface type through a cast.
     */
    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
        get() = this._subCubeWorkspaces as IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>

    /**
     * Only created partition workspaces are closed; the shared transaction manager is left open.
     */
    override fun close() {
        for (item in _subCubeWorkspaces) {
            item.close();
        }
    }
}
