/*
 * Describes a partition item built from a fixed list of members, each paired with the dimension it
 * belongs to.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class MemberPartitionItem(override val id: Int, private val members: Array<Member>) : IPartitionItem {
    /**
     * Joins member names in array order, e.g. members a and b give "a&b".
     */
    override val key: String get() = members.joinToString(separator = "&") { it.name }

    override val markDimensionsAndMembers: List<Pair<Dimension, Member>> get() = members.map { it.dimension to it }

    override val associatedDimensions: List<Dimension> get() = members.map { it.dimension }
}
