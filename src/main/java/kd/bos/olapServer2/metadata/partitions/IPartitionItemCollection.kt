/*
 * Partition items that can also match keys, with lookup by string key or id, and a way to iterate
 * the partitions that match a cube query filter.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.models.Filter

interface IPartitionItemCollection : IPartitionFunction, Collection<IPartitionItem> {

    val associatedDimension: Array<Dimension>

    operator fun get(partitionKey: String): IPartitionItem

    operator fun get(id: Int): IPartitionItem

    fun createMatchPartitions(cube: Cube, filter: Filter?): IReferenceIterator<QueryMatchPartitionRes>

}
