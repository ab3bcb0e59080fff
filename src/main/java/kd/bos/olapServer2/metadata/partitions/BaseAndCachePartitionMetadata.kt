/*
 * Picks one of two fixed partitions, base or cache, from the object in the first slot of the
 * partition-function context; the dimension keys are not read. The prebuilt baseContext and
 * cacheContext arrays carry the matching item in that slot.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 基础分区和缓存分区的元数据
 */
object BaseAndCachePartitionMetadata : ICubePartitionMetadata {

    /**
     * 基础分区项的分区函数上下文
     */
    val baseContext = arrayOf<Any?>(BasePartitionItem)

    /**
     * 缓存分区项的分区函数上下文
     */
    val cacheContext = arrayOf<Any?>(CachePartitionItem)

    /**
     * The list order puts base at index 0 and cache at 1, matching their ids, since
     * CombinedPartitionItemCollection uses the match result as an index into this order.
     */
    override fun createPartitionItems(): Iterable<IPartitionItem> = arrayListOf<IPartitionItem>(BasePartitionItem, CachePartitionItem)

    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        return when (val p = PartitionFunctionContextProperty.getContextValue(context, 0)) {
            BasePartitionItem -> BasePartitionItem.id
            CachePartitionItem -> CachePartitionItem.id
            // A null value from the context selects the base id.
            null -> BasePartitionItem.id //TODO 到底命中base还是cache
            else -> throw NotSupportedException()
        }
    }

    override fun equalsMetadata(other: ICubePartitionMetadata) = other === this
}
