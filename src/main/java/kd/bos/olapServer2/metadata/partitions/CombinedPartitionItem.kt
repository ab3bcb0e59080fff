/*
 * A node in the partition tree that wraps one item and its parent, and derives its key and
 * dimension lists from its ancestors. An item with drill-down metadata builds its children in
 * init, passing itself as their parent, and takes id -1. An item without drill-down metadata takes
 * the next generator value, so leaves are numbered depth-first.
 */
package kd.bos.olapServer2.metadata.partitions

import java.util.concurrent.atomic.AtomicInteger

class CombinedPartitionItem(
        idGenerator: AtomicInteger,
        private val parent: CombinedPartitionItem?,
        private val current: IPartitionItem,
        drillDownMetadata: CombinedCubePartitionMetadata?) : IPartitionItem {
    override val id: Int
    /**
     * Joins the parent key and this item's key with "&" and skips an empty side; for example,
     * parent "(DSCache)" and child "" give "(DSCache)", while parent "A" and child "B" give "A&B".
     */
    override val key: String get() {
        val parentKey = parent?.key
        val currentKey = current.key
        return if (parentKey.isNullOrEmpty() && currentKey.isEmpty()) {
            ""
        } else if (parentKey.isNullOrEmpty() && currentKey.isNotEmpty()) {
            currentKey
        } else if (parentKey != null && currentKey.isEmpty()) {
            parentKey
        } else if (parentKey != null && currentKey.isNotEmpty()) {
            "$parentKey&$currentKey"
        } else {
            throw RuntimeException()
        }
    }

    /**
     * These caches are declared before the init block because the children built there read this
     * item's lists through their parent reference.
     */
    private val _markDimensionsAndMembersCache = combine(current, parent) { it.markDimensionsAndMembers }
    override val markDimensionsAndMembers get() = _markDimensionsAndMembersCache

    private val _associatedDimensionsCache = combine(current, parent) { it.associatedDimensions }
    override val associatedDimensions get() = _associatedDimensionsCache

    val children: CombinedPartitionItemCollection?

    init {
        if (drillDownMetadata != null) {
            id = -1
            children = drillDownMetadata.createPartitionItems(idGenerator, this)
        } else {
            id = idGenerator.andIncrement
            children = null
        }
    }

    companion object {
        /**
         * 合并父分区项与当前分区项的列表，父项在前
         */
        private fun <T, TItem> combine(current: T, parent: T?, getItems: (T) -> List<TItem>): List<TItem> {
            val c = getItems(current)
            val p = if (parent == null) {
                emptyList<TItem>()
            } else {
                getItems(parent)
            }
            // The parent's list already includes its own ancestors, so the result runs from the
            // root down; if either side is empty, the other list is returned unchanged.
            return when {
                c.isEmpty() -> p
                p.isEmpty() -> c
                else -> p.plus(c)
            }
        }
    }
}
