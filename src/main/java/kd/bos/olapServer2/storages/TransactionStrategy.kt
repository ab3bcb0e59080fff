/*
 * Wraps a LoadOriginalValuesStrategy for add-or-update within a transaction, delegating capability
 * checks and value merging to it. After a merge it consults the workspace's tid map, so a row
 * already touched by a transaction never ends up with all-undefined measures.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsUndefined

class TransactionStrategy(private val baseStrategy: LoadOriginalValuesStrategy, private val observerContext: ICubeDataObserverContext) : IAddOrUpdateStrategy<IMeasureValues> {
    val originalValues: IMeasureValues
        get() = baseStrategy.originalValues

    private val tidMap: IMutableMapLong2Long
        get() {
            // Requires currentCubeWorkspace to be set, because the !! throws otherwise.
            return observerContext.currentCubeWorkspace!!.tidMap
        }

    override val supportModifiedValue: Boolean
        get() {
            return baseStrategy.supportModifiedValue
        }

    override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues, rowIndex: Long): IMeasureValues {
        val result = baseStrategy.modifiedValue(current, newValue, rowIndex)
        // Any tid other than -1 with an all-undefined merge returns the originals. For example,
        // tidMap[7] = 3 returns originalValues, while tidMap[7] = -1 keeps the undefined result.
        if (tidMap[rowIndex] != -1L && result.allValuesIsUndefined()) {
            return originalValues
        } else {
            return result
        }
    }

    override fun canAdd(): Boolean {
        return baseStrategy.canAdd()
    }
}
