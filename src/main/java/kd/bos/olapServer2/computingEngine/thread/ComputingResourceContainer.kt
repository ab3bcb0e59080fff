package kd.bos.olapServer2.computingEngine.thread

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * A job's scratch space: one temp cube of results per measure, keyed by target key.
 */
class ComputingResourceContainer(private val ctx: ComputingContext) {
    private val tempCubes = HashMap<Measure, TempCube>()

    fun getTempCube(measure: Measure): TempCube =
        tempCubes.getOrPut(measure) { TempCube(ctx.multiDimensionAggTargetKeyComparer) }

    /**
     * Results by target key; hash and equality come from the comparer. Callers reuse keys and
     * values, so copies are stored.
     */
    class TempCube(private val comparer: IEqualityComparer<IDimensionKeys>) {
        private val map = LinkedHashMap<TargetKey, ComputingResult>()

        val size: Int
            get() = map.size

        fun addOrUpdate(key: SimpleRowKey, value: ComputingResult) {
            map[TargetKey(copy(key), comparer)] = ComputingResult(value.measureValue, value.targetKeyIndexAtMainCube)
        }

        fun addOrUpdate(key: SimpleRowKey, value: ComputingResult, strategy: IAddOrUpdateStrategy<ComputingResult>) {
            val k = TargetKey(copy(key), comparer)
            val current = map[k]
            map[k] = if (current != null && strategy.supportModifiedValue)
                strategy.modifiedValue(current, value, current.targetKeyIndexAtMainCube)
            else ComputingResult(value.measureValue, value.targetKeyIndexAtMainCube)
        }

        fun forEach(action: (SimpleRowKey, ComputingResult) -> Unit) {
            for ((k, v) in map) action(k.key, v)
        }

        private fun copy(key: SimpleRowKey) = key.clone()
    }

    /** A map key whose hash and equality come from the comparer. */
    class TargetKey(val key: SimpleRowKey, private val comparer: IEqualityComparer<IDimensionKeys>) {
        override fun hashCode(): Int = comparer.getHashCode(key).hashCode()

        override fun equals(other: Any?): Boolean = other is TargetKey && comparer.equals(key, other.key)
    }
}
