/*
 * Base partition item with id 0, an empty key and no marking or associated dimensions, so it adds
 * nothing to a combined key or list.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * 基础分区项
 */
object BasePartitionItem : IPartitionItem {
    override val id: Int get() = 0
    override val key: String get() = ""
    override val markDimensionsAndMembers: List<Pair<Dimension, Member>> get() = emptyList()
    override val associatedDimensions: List<Dimension> get() = emptyList()
}
