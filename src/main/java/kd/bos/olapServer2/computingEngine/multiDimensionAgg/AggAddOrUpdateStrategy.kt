package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.computingEngine.ComputingResult

/**
 * Sums a new contribution into the existing one; a known main-cube row index is kept.
 */
class AggAddOrUpdateStrategy : IAddOrUpdateStrategy<ComputingResult> {
    override val supportModifiedValue: Boolean
        get() = true

    override fun modifiedValue(current: ComputingResult, newValue: ComputingResult, rowIndex: Long): ComputingResult =
        ComputingResult(DragonEngine.add(current.measureValue, newValue.measureValue),
            if (current.targetKeyIndexAtMainCube >= 0) current.targetKeyIndexAtMainCube else newValue.targetKeyIndexAtMainCube)
}
