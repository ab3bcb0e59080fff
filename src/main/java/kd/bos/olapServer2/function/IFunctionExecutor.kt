package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * A named function run against one cube. Parameters and results are string bags.
 */
interface IFunctionExecutor {
    val name: String
    val description: String
    val functionInfo: FunctionInfo

    fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag
}
