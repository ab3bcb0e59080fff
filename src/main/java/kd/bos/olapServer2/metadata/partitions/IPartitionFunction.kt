/*
 * Maps a cell's dimension keys, plus optional context, to a partition number.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface IPartitionFunction {

    fun match(keys: IDimensionKeys, context: Array<Any?>?): Int

}
