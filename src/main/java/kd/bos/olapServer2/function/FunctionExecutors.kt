package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper

/**
 * The function executors, keyed by name.
 */
object FunctionExecutors {
    val all: List<IFunctionExecutor> = listOf(
        CubeZipInfoFunctionExecutor(), AggShieldRuleFunctionExecutor(), CubeDataScopeFunctionExecutor(),
        DefaultValidDataRuleFunctionExecutor(), FactorFunctionExecutor(), FactorFunctionExecutorV2()
    )
    private val byName = all.associateBy { it.name }

    operator fun get(name: String): IFunctionExecutor =
        byName[name] ?: throw IllegalArgumentException("unknown function: $name")

    /**
     * `function list`: each executor's functionInfo as JSON, one per line.
     */
    fun list(): String = all.joinToString("\n") { JsonHelper.mapper.writeValueAsString(it.functionInfo) }

    /**
     * `function <name> <cube> <parameters JSON>`: runs the executor on the cube and gives the
     * result bag as JSON.
     */
    fun execute(olapWorkspace: OlapWorkspace, name: String, cubeName: String, parametersJson: String): String {
        val executor = get(name)
        val parameters = JsonHelper.mapper.readValue(parametersJson, PropertyBag::class.java)
        val result = executor.execute(olapWorkspace, olapWorkspace.getCubeWorkspace(cubeName), parameters)
        return JsonHelper.mapper.writeValueAsString(result)
    }
}
