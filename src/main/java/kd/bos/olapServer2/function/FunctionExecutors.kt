package kd.bos.olapServer2.function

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
}
