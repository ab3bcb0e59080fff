/*
 * Partitions cells by applying a hash function to the member position of one dimension. match
 * reads that dimension's key and hashes it, and createPartitionItems makes one item per distinct
 * hash among the members.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension

class HashPartitionMetadata(private val dimension: Dimension,
                            private val hashFunction: (Int) -> Int) : ICubePartitionMetadata {

    constructor(dimension: Dimension, bucketSize: Int)
            : this(dimension, { x -> x % bucketSize })

    override fun createPartitionItems(): Iterable<HashPartitionItem> {
        // toSet drops repeated hashes, so members sharing a bucket produce one item, whose id is
        // the hash.
        return this.dimension.members.map { hashFunction(it.position) }.toSet()
                .map { hash -> HashPartitionItem(this.dimension, hash, this.dimension.name + "Hash" + hash) }
    }

    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        val memberPosition = keys[dimension.position]
        return this.hashFunction(memberPosition)
    }

    override fun equalsMetadata(other: ICubePartitionMetadata): Boolean {
        return (other is HashPartitionMetadata)
                && (this.dimension.position == other.dimension.position
                && this.dimension.name == other.dimension.name
                && this.dimension.members.nextUnusedPosition == other.dimension.members.nextUnusedPosition
                && (0 until this.dimension.members.nextUnusedPosition).all {
            // The functions are compared by their output for every position below
            // nextUnusedPosition, not by reference.
            this.hashFunction(it) == other.hashFunction(it)
        })
    }

}
