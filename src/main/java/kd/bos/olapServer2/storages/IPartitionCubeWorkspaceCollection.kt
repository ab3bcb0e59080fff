package kd.bos.olapServer2.storages

/**
 * The open storage units of a cube. A basic cube has one unit, at position -1 and key "".
 */
interface IPartitionCubeWorkspaceCollection<T : AbstractCubeWorkspace> : Iterable<T> {
    fun getOrCreate(partitionPosition: Int): T

    fun getOrCreate(partitionKey: String): T

    fun getMaxPartitionSize(): Int
}
