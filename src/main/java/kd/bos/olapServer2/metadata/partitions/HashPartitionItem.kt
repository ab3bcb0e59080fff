/*
 * A partition item for one hash bucket of a single dimension. It marks no specific members and
 * reports only that dimension as associated.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

import kotlin.Pair

class HashPartitionItem(private val dimension: Dimension,
                        override val id: Int,
                        override val key: String) : IPartitionItem {

    override val markDimensionsAndMembers: List<Pair<Dimension, Member>>
        get() = listOf()

    override val associatedDimensions: List<Dimension>
        get() = listOf(this.dimension)

}
