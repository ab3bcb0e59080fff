/*
 * Routes dimension keys down the combined tree to a leaf id and flattens the tree into its leaves.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.dataEntities.IDimensionKeys

class CombinedPartitionItemCollection(private val items: Array<CombinedPartitionItem>,
                                      private val metadata: ICubePartitionMetadata) : IPartitionFunction {
    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        // The metadata's match result is used as an array index, so it must equal the item's
        // position in that metadata's item order. Matching repeats level by level until it reaches
        // an item without children.
        val pi = items[metadata.match(keys, context)]
        val children = pi.children
        return if (children != null) {
            children.match(keys, context)
        } else {
            pi.id
        }
    }

    fun toFlatArray(): Array<CombinedPartitionItem> {
        return items.flatMap {
            val children = it.children
            if (children == null) {
                listOf(it)
            } else {
                children.toFlatArray().toList()
            }
        }.toTypedArray()
    }
}
