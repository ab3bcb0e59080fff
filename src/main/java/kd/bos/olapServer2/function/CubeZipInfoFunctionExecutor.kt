/*
 * Reports storage statistics for one cube as string properties. It walks every partition workspace
 * of the cube, reads the split and row counts from each partition's resource pool, and sums them.
 * It also adds up a per-partition segment count and derives a whole-number percentage of splits to
 * rows. The functionInfo getter advertises the same four result keys that execute writes, all
 * typed as string, so the two must be changed together.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class CubeZipInfoFunctionExecutor : IFunctionExecutor {
    override val name: String = "getCubeZipInfo"
    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag {

        val properties = PropertyBag()
        // A cube workspace is required, and a call without one fails here before any partition is
        // read.
        if (cubeWorkspace == null) {
            throw Res.getNullPointerException(Res.CubeWorkspaceNullException_1);
        }
        var splitCount = 0L
        var rowCount = 0L
        var unZipSegment = 0L
        for (partitionWorkspace in cubeWorkspace.partitionWorkspaces) {
            val curSplitCount = partitionWorkspace.resourcePool.splitCount
            val curRowCount = partitionWorkspace.resourcePool.rowCount
            splitCount += curSplitCount
            rowCount += curRowCount
            // Integer division is applied to each partition before summing, so remainders never
            // carry across partitions. For example, 200000 rows and 3000 splits give 197000 /
            // 65536 = 3, and a partition whose rows exceed its splits by less than 65536 adds 0.
            unZipSegment += (curRowCount - curSplitCount) / 65536
        }
        properties["SplitCount"] = splitCount.toString()
        properties["RowCount"] = rowCount.toString()
        properties["UnZipSegmentCount"] = unZipSegment.toString()
        // This is a whole-number percentage truncated toward zero, guarded against an empty cube.
        // For example, 250 splits over 1000 rows give 25%, and zero rows yield 0% instead of a
        // division by zero.
        properties["CompressionRatio"] =
            ((if (rowCount == 0L) 0L else (splitCount * 100) / rowCount)).toString() + '%'
        return properties;
    }

    override val description: String
        get() = Res.CubeZipInfoFunctionExecutorDescription

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(functionName = name, description = description)
            .addResult(
                FunctionInfo.ResultItem(
                    name = "SplitCount",
                    description = Res.CubeZipInfoFunctionExecutorResult_1,
                    dataType = "string"
                )
            ).addResult(
                FunctionInfo.ResultItem(
                    name = "RowCount",
                    description = Res.CubeZipInfoFunctionExecutorResult_2,
                    dataType = "string"
                )
            )
            .addResult(
                FunctionInfo.ResultItem(
                    name = "UnZipSegmentCount",
                    description = Res.CubeZipInfoFunctionExecutorResult_3,
                    dataType = "string"
                )
            )
            .addResult(
                FunctionInfo.ResultItem(
                    name = "CompressionRatio",
                    description = Res.CubeZipInfoFunctionExecutorResult_4,
                    dataType = "string"
                )
            )
}
