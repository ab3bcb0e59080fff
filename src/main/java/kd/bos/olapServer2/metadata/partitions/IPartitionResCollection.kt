/*
 * One result per partition item, either fetched or created on demand.
 */
package kd.bos.olapServer2.metadata.partitions

interface IPartitionResCollection<out T> :Iterable<T> {

    fun getOrCreate(partitionItem: IPartitionItem): T

    fun tryGet(partitionItem: IPartitionItem): T?

}
