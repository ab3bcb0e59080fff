/*
 * Cache partition item with id 1 and key "(DSCache)", with no marking or associated dimensions, so
 * only its key shows in combined items.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * 缓存分区项
 */
object CachePartitionItem : IPartitionItem {
    override val id: Int get() = 1
    override val key get() = "(DSCache)"
    override val markDimensionsAndMembers: List<Pair<Dimension, Member>> get() = emptyList()
    override val associatedDimensions: List<Dimension> get() = emptyList()
}
