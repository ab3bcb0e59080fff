/*
 * Stands for the partition items of an unpartitioned cube. It is always empty, both lookups, by
 * key and by id, throw, and matching rows or queries to partitions throws a not-supported error.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.models.Filter

/**
 * The partition items of an unpartitioned cube: none.
 */
object EmptyPartitionItemCollection : IPartitionItemCollection {
    override val associatedDimension: Array<Dimension> = emptyArray()

    override val size: Int
        get() = 0

    override fun isEmpty(): Boolean = true

    override fun contains(element: IPartitionItem): Boolean = false

    /**
     * True only for an empty argument, since nothing is contained.
     */
    override fun containsAll(elements: Collection<IPartitionItem>): Boolean = elements.isEmpty()

    override fun iterator(): Iterator<IPartitionItem> = emptyList<IPartitionItem>().iterator()

    override fun get(partitionKey: String): IPartitionItem {
        throw RuntimeException("does not exist partition with key \"${partitionKey}\"")
    }

    /**
     * A lookup by id throws IllegalArgumentException, while a lookup by key throws a plain
     * RuntimeException.
     */
    override fun get(id: Int): IPartitionItem {
        throw IllegalArgumentException("does not exist partition with id \"${id}\"")
    }

    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        throw NotSupportedException()
    }

    override fun createMatchPartitions(cube: Cube, filter: Filter?): IReferenceIterator<QueryMatchPartitionRes> {
        throw NotSupportedException()
    }
}
