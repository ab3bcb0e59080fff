/*
 * Lists the partitions a filtered query must read, each once, with the filter narrowed to that
 * partition. It encodes the filter as a bitmap tree over the associated dimensions and walks every
 * set bit of the root as a row key. Each key is matched against the partition items, first in the
 * base context and then in the cache context. A BitSet of partition positions already seen skips
 * repeats. For each new partition, the tree is turned back into a filter for the key that first
 * reached it, optimized, and dropped when empty.
 */
package kd.bos.olapServer2.query.match

import java.util.BitSet
import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.partitions.BaseAndCachePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.IPartitionItemCollection
import kd.bos.olapServer2.metadata.partitions.QueryMatchPartitionRes
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.EmptyFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.FullFilter
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.storages.SimpleRowKey

class MatchCubeWorkspaceIterator(private val cube: Cube, filter: Filter?, associatedDimensions: Array<Dimension>,
                                 partitionItems: IPartitionItemCollection) : IReferenceIterator<QueryMatchPartitionRes> {
    private val factory: MatchBitmapFactory
    private val masterTree: FilterBitmapNode
    private val matchKeyIterator: MatchKeyIterator
    private val partitionItems: IPartitionItemCollection
    /**
     * 1 means no cache-context check is pending for the current key; 0 means the last result came
     * from the base context, so next must still try the cache context for the same key.
     */
    private var contextIndex = 1
    private var currentPosition = -1
    private var currentFilter: Filter? = null
    /**
     * Holds the positions of partitions already returned or already rejected.
     */
    private val returnFlg: BitSet

    /**
     * Builds a new result object from the last successful check on each read.
     */
    override val current: QueryMatchPartitionRes
        get() = QueryMatchPartitionRes(currentPosition, currentFilter)

    private fun getCurrentBitmapIndex(): Int {
        return matchKeyIterator.currentBitmapIndex
    }

    /**
     * Entering with contextIndex 0 resumes the same key in the cache context; if that fails, the
     * loop comes back with contextIndex 1 and moves on to the next key.
     */
    override fun next(): Boolean {
        do {
            if (contextIndex == 1) {
                while (matchKeyIterator.next()) {
                    contextIndex = 0
                    if (checkPartition()) {
                        return true
                    }
                    // The base context gave nothing for this key, so its cache context is tried.
                    contextIndex = 1
                    if (checkPartition()) {
                        return true
                    }
                }
                return false
            } else {
                contextIndex = 1
            }
        } while (!checkPartition())
        return true
    }

    private fun checkPartition(): Boolean {
        // match gives the partition position for the current key in the chosen context.
        currentPosition = partitionItems.match(matchKeyIterator.currentKey, contexts[contextIndex])
        if (returnFlg.get(currentPosition)) {
            return false
        }
        // The partition is marked before its filter is built, so one whose filter turns out empty
        // is not tried again for later keys.
        returnFlg.set(currentPosition)
        currentFilter = createFilter()
        if (currentFilter is EmptyFilter) {
            return false
        }
        // A full filter is reported as null, meaning the partition needs no filtering.
        currentFilter = if (currentFilter is FullFilter) null else currentFilter
        return true
    }

    /**
     * bitmap = 全部可能的队个数
     */
    private inner class MatchKeyIterator : IIterator {
        /**
         * Root bitmap of the whole filter tree; its set bits are the keys to visit.
         */
        private val matchResult: AbstractMatchBitmap
        var currentBitmapIndex = -1
            private set
        /**
         * A single key object is overwritten on every step.
         */
        val currentKey: SimpleRowKey = SimpleRowKey(cube)
        override fun next(): Boolean {
            currentBitmapIndex = matchResult.nextSetBit(currentBitmapIndex + 1)
            // The bounds check ends the walk when nextSetBit finds nothing, and keeps indices
            // within the factory's combination count.
            val ret = 0 <= currentBitmapIndex && currentBitmapIndex < factory.size
            if (ret) {
                factory.setKey(currentBitmapIndex, currentKey.array)
            }
            return ret
        }

        init {
            // masterTree must be assigned before this class is constructed.
            matchResult = masterTree.bitmap
        }
    }

    private fun createFilter(): Filter {
        val filter = createFilter(masterTree)
        return MatchModelOptimizer(filter).optimize()
    }

    private fun createFilter(node: FilterBitmapNode): Filter {
        // Dimensions outside the associated list were not encoded, so their filter is copied
        // unchanged.
        if (node is DimensionFilterBitmapNode) {
            val filter = DimensionFilter(node.filter.dimension)
            filter.members.addAll(node.filter.members)
            return filter
        } else if (node is PartitionFilterBitmapNode) {
            return if (node.bitmap.isMark(getCurrentBitmapIndex())) {
                val nodeFilter: DimensionFilter? = node.filter
                // Looks up, by dimension name, whether the matched partition marks this filter's
                // dimension.
                val mark = partitionItems.get(currentPosition).markDimensionsAndMembers
                        .firstOrNull { markData -> markData.first.name == nodeFilter?.dimension?.name }
                if (nodeFilter != null && mark == null) {
                    // Probing members changes one slot of the key, so a copy keeps the iterator's
                    // key intact.
                    val key: SimpleRowKey = matchKeyIterator.currentKey.clone()
                    val dimension: Dimension = nodeFilter.dimension
                    // Keeps only the members that, put in place of the current key's value, still
                    // match the same partition in the same context; for members a, b and c where
                    // only a and c map here, the result filters on a and c.
                    val realFilter: List<Member> = nodeFilter.members.filter {
                                key.array[dimension.position] = it.position
                                return@filter partitionItems.match(
                                        key,
                                        contexts[contextIndex]
                                ) == currentPosition
                    }
                    if (realFilter.isEmpty()) EmptyFilter() else DimensionFilter(nodeFilter.dimension).also {
                        it.members.addAll(
                                realFilter
                        )
                    }
                } else {
                    // With no dimension filter, or with a dimension the partition marks, the node
                    // adds no restriction.
                    FullFilter()
                }
            } else EmptyFilter()
        }
        // An and or or node whose bitmap lacks the current bit yields an empty filter without
        // rebuilding its children.
        if (node.bitmap.isMark(getCurrentBitmapIndex())) {
            val cur: ContainerFilter = if (node is AndFilterBitmapNode) {
                AndFilter()
            } else if (node is OrFilterBitmapNode) {
                OrFilter()
            } else {
                throw NotSupportedException()
            }
            for (filterBitmapNode in node.children) {
                cur.add(createFilter(filterBitmapNode))
            }
            return cur
        }
        return EmptyFilter()
    }

    companion object {
        /**
         * Index 0 is the base context and index 1 the cache context, matching contextIndex.
         */
        private val contexts = arrayOf(
                BaseAndCachePartitionMetadata.baseContext,
                BaseAndCachePartitionMetadata.cacheContext
        )
    }

    init {
        // Order matters here: the key iterator reads masterTree, which needs the factory.
        factory = MatchBitmapFactory(associatedDimensions)
        masterTree = factory.createMatchBitmap(filter)
        matchKeyIterator = MatchKeyIterator()
        this.partitionItems = partitionItems
        returnFlg = BitSet()
    }
}
