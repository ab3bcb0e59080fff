/*
 * Describes a function for listing; the add methods return the same object, so parameters and
 * results can be chained in declaration order.
 */
package kd.bos.olapServer2.function

/**
 * Describes a function for listing: its parameters and the keys of its result bag.
 */
class FunctionInfo(val functionName: String, val description: String, val visible: Boolean = true) {
    val parameters: MutableList<ParameterItem> = ArrayList()
    val results: MutableList<ResultItem> = ArrayList()

    fun addParameter(p: ParameterItem): FunctionInfo {
        parameters.add(p)
        return this
    }

    fun addResult(r: ResultItem): FunctionInfo {
        results.add(r)
        return this
    }

    /**
     * A parameter defaults to a required single string.
     */
    class ParameterItem(
        val name: String, val description: String?, val dataType: String = "string",
        val required: Boolean = true, val multiValue: Boolean = false
    )

    class ResultItem(val name: String, val description: String?, val dataType: String)
}
