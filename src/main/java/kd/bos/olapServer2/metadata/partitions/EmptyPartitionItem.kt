/*
 * A singleton partition item whose id is -1. Every other property throws NotSupportedException, so
 * callers may read only its id.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

import kotlin.Pair

object EmptyPartitionItem : IPartitionItem {

    override val id: Int
        get() = -1

    override val key: String
        get() = throw NotSupportedException()

    override val markDimensionsAndMembers: List<Pair<Dimension, Member>>
        get() = throw NotSupportedException()

    override val associatedDimensions: List<Dimension>
        get() = throw NotSupportedException()

}
