/*
 * Declares the storage behind a cube workspace as one Closeable contract: the transaction manager,
 * metadata storage and open units it exposes, and the writers and query sessions it creates.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * The storage behind a CubeWorkspace: basic, partitioned or sandbox.
 */
interface ICubeWorkspaceProxy : Closeable {
    val transactionManager: TransactionManager
    val metadataStorage: ICubeMetadataStorage
    val rowCount: Long
    val partitionRowSizeSnapshot: LongArray
    val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>

    fun gc(metadataLock: ICubeMetadataLock)

    /**
     * strategy and transaction may both be null; option is a value such as
     * InputRowWriterOption.default or InputRowWriterOption.cachePartition.
     */
    fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?, transaction: WriteTransaction?, option: InputRowWriterOption): IInputRowWriter

    fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession

    fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy

    fun clearTidMap()
}
