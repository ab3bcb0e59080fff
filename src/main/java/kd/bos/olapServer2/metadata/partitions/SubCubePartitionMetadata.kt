/*
 * A single shared marker for a partition's own sub-cube. It creates no items and matches no keys,
 * throwing in both cases, and it equals only itself.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Marks the sub-cube of a partition, which is not partitioned itself.
 */
object SubCubePartitionMetadata : ICubePartitionMetadata {
    override fun createPartitionItems(): Iterable<IPartitionItem> {
        throw NotSupportedException()
    }

    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        throw NotSupportedException()
    }

    /**
     * Identity is enough, because the object is a singleton.
     */
    override fun equalsMetadata(other: ICubePartitionMetadata): Boolean {
        return other === this
    }
}
