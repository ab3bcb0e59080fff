/*
 * Holds a fixed set of partition items indexed by id, and answers lookups by id or key, partition
 * matching and per-query partition enumeration. Construction derives two views from the items
 * array: the de-duplicated union of their dimensions, and a key map that also enforces the id and
 * key rules. Matching is delegated entirely to the partition function. createMatchPartitions
 * passes the cube, the filter, the dimension union and this collection to
 * MatchCubeWorkspaceIterator.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.match.MatchCubeWorkspaceIterator
import kd.bos.olapServer2.query.models.Filter

class PartitionItemCollection<T : IPartitionFunction>(private val items: Array<IPartitionItem>, private val partitionFun: T) : IPartitionItemCollection {

    /**
     * Union of every item's dimensions, in first-seen order; contains uses equality, so a
     * dimension shared by items A and B appears once, at A's position.
     */
    private val _associatedDimensions: Array<Dimension> = mutableListOf<Dimension>().apply {
        items.forEach {
            for (dimension in it.associatedDimensions) {
                if (!this.contains(dimension)) {
                    this.add(dimension)
                }
            }
        }
    }.toTypedArray()

    /**
     * Built in array order, and require throws IllegalArgumentException in two cases: the item at
     * index 1 reports id 2, or two items share a key, which makes put return the earlier item
     * instead of null.
     */
    private val _keyMapItems: Map<String, IPartitionItem> = hashMapOf<String, IPartitionItem>().apply {
        forEachIndexed { index, item ->
            require(index == item.id)
            require(put(item.key, item) == null)
        }
    }

    override val associatedDimension: Array<Dimension> get() {
        return _associatedDimensions
    }

    override operator fun get(partitionKey: String): IPartitionItem {
        return _keyMapItems[partitionKey] ?: throw RuntimeException("does not exist partition with key \"${partitionKey}\"")
    }

    /**
     * Valid ids run from 0 to size-1, which matches the id-equals-index rule checked at
     * construction; any other id throws IllegalArgumentException.
     */
    override operator fun get(id: Int): IPartitionItem {
        return when {
            id in items.indices -> items[id]
            else -> throw IllegalArgumentException("does not exist partition with id \"${id}\"")
        }
    }


    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        return partitionFun.match(keys, context)
    }

    override val size: Int
        get() = items.size

    override fun contains(element: IPartitionItem): Boolean {
        return items.contains(element)
    }

    override fun containsAll(elements: Collection<IPartitionItem>): Boolean {
        return elements.all { items.contains(it) }
    }

    override fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    override fun createMatchPartitions(cube: Cube, filter: Filter?): IReferenceIterator<QueryMatchPartitionRes> {
        return MatchCubeWorkspaceIterator(cube, filter, _associatedDimensions, this)
    }

    /**
     * Returns an iterator over the elements of this object.
     */
    override fun iterator(): Iterator<IPartitionItem> {
        return items.iterator()
    }

    companion object {
        fun <T : ICubePartitionMetadata> create(simpleMetadata: T): IPartitionItemCollection {
            // The metadata object is also passed as the partition function, so match goes to it;
            // its items are collected into a new array.
            return PartitionItemCollection(simpleMetadata.createPartitionItems().toList().toTypedArray(), simpleMetadata)
        }

        fun create(combinedMetadata: CombinedCubePartitionMetadata): IPartitionItemCollection {
            val col = combinedMetadata.createPartitionItems()
            // The combined collection is flattened into the item array and also serves as the
            // partition function.
            return PartitionItemCollection(arrayOf<IPartitionItem>(*col.toFlatArray()), col)
        }
    }
}
