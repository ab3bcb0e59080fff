/*
 * Describes a cube without partitioning: listing items and matching keys both throw
 * NotSupportedException, and it is equal only to itself.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

object EmptyCubePartitionMetadata : ICubePartitionMetadata {

    override fun createPartitionItems(): IPartitionItemCollection {
        throw NotSupportedException()
    }

    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        throw NotSupportedException()
    }

    override fun equalsMetadata(other: ICubePartitionMetadata): Boolean {
        return other === EmptyCubePartitionMetadata
    }
}
