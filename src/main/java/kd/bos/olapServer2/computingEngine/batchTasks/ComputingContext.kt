/*
 * Holds the shared state for one computing command: the cube workspace, the optional main
 * dimension and the main measure. It also holds two replaceable target-key comparers, both
 * starting as DefaultEqualityComparer, and an atomic factor counter.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * 运算上下文
 */
class ComputingContext(
    val cubeWorkspace: CubeWorkspace, val mainDimension: Dimension?, val mainMeasure: Measure
) {
    /**
     * This is read on each access, so it always follows the workspace's current metadata.
     */
    val cube get() = cubeWorkspace.metadata

    /**
     * 用于解析表达式计算单元时，比较两个目标的相等性。
     */
    var expressionTargetKeyComparer: IEqualityComparer<IDimensionKeys> = DefaultEqualityComparer
    /**
     * 用于多维聚合计算单元比较两个目标的相等性。
     */
    var multiDimensionAggTargetKeyComparer: IEqualityComparer<IDimensionKeys> = DefaultEqualityComparer

    /**
     * 该命令需要的计算因子数
     */
    val factorCount = AtomicLong()
}
