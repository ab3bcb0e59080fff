/*
 * One partition: numeric id, string key, marked dimension-member pairs (member may be null) and
 * related dimensions.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

import kotlin.Pair

interface IPartitionItem {

    val id: Int

    val key: String

    val markDimensionsAndMembers: List<Pair<Dimension, Member?>>

    val associatedDimensions: List<Dimension>

}
