/*
 * Builds a tree of combined partition items from one metadata, using the drill-down function to
 * nest further metadata under any item. One id generator is shared down the tree, so leaf ids stay
 * unique.
 */
package kd.bos.olapServer2.metadata.partitions

import java.util.concurrent.atomic.AtomicInteger

/**
 * 组合多个分区的元数据
 */
class CombinedCubePartitionMetadata(val current: ICubePartitionMetadata,
                                    private val drillDown: (IPartitionItem) -> CombinedCubePartitionMetadata?) {

    fun createPartitionItems(idGenerator: AtomicInteger, parent: CombinedPartitionItem?): CombinedPartitionItemCollection {
        val pi = current.createPartitionItems()
        val combinePis = pi.map { CombinedPartitionItem(idGenerator, parent, it, drillDown(it)) }
        return CombinedPartitionItemCollection(combinePis.toTypedArray(), this.current)
    }

    fun createPartitionItems(): CombinedPartitionItemCollection {
        // A fresh counter numbers leaves from 0, and because leaves are created in the same
        // depth-first order that toFlatArray returns, each leaf id equals its position there.
        val idGen = AtomicInteger()
        return createPartitionItems(idGen, null)
    }
}
