/*
 * A cube's partition scheme: matches keys, lists items, compares structure with another scheme.
 */
package kd.bos.olapServer2.metadata.partitions

interface ICubePartitionMetadata : IPartitionFunction {

    fun createPartitionItems(): Iterable<IPartitionItem>

    fun equalsMetadata(other: ICubePartitionMetadata): Boolean

}
