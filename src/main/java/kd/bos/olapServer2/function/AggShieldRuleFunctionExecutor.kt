/*
 * Implements the "getAggShieldRules" function, which takes no parameters and returns the cube's
 * aggregation shield rules as a JSON string under "result". It needs a cube workspace. It opens a
 * writer context on the metadata storage, reads the rules from its cube builder, and serializes
 * them inside the use block.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class AggShieldRuleFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getAggShieldRules"
    override val description: String
        get() = Res.AggShieldRuleFunctionExecutorDescription

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description)
                .addResult(FunctionInfo.ResultItem("result", null, "json"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val r = PropertyBag()
        // The check runs before any storage is touched, so a missing cube fails without opening a
        // context.
        if (cubeWorkspace == null) {
            throw Res.getNullPointerException(Res.CubeWorkspaceNullException_1)
        }
        // use closes the context even if serialization throws.
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cubeBuilder = writerContext.cubeBuilder
            r["result"] = JsonHelper.mapper.writeValueAsString(cubeBuilder.aggShieldRules)
        }
        return r
    }
}
