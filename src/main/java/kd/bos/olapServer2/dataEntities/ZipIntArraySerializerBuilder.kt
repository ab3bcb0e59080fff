/*
 * Builds the bit-packing serializers for a key; build returns them in call order, so add calls
 * must follow key order.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * Collects one serializer per dimension, in dimension order.
 */
class ZipIntArraySerializerBuilder {
    private val items = ArrayList<ZipIntSerializer>()

    fun add(dimension: Dimension) {
        // Spans 0 to nextUnusedPosition - 1, e.g. five used positions give 0..4.
        items.add(ZipIntSerializer(0, dimension.members.nextUnusedPosition - 1))
    }

    fun addFixedMember(member: Member) {
        items.add(ZipIntSerializer(member.position, member.position))
    }

    fun build(): Array<ZipIntSerializer> = items.toTypedArray()
}
