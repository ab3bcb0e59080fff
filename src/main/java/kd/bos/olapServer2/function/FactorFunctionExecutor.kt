/*
 * Lists each member of a dimension, or one chosen member, together with the factors of its
 * aggregation expression, as a JSON array under "result". The "path" parameter is split by
 * OverrideData.parseSplitData into a dimension name and an optional member name. buildFactors then
 * appends one node per member to a root FactorNode. Only the root's child list, not the root
 * itself, is serialized with JsonHelper.mapper, so the root's name never appears in the output.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class FactorFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getFactors"
    override val description: String
        get() = Res.FactorFunctionExecutorDescription
    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag {
        // The path must be a string, because the cast in getPath throws when the value is null or
        // of another type. An empty string is rejected further down.
        val path = getPath(parameters)
        val propertyBag = PropertyBag()
        if (cubeWorkspace == null) {
            throw Res.getNullPointerException(Res.CubeWorkspaceNullException_1);
        }
        if (path.isEmpty()) {
            throw Res.getRuntimeException(Res.FactorFunctionExecutorException_2);
        }
        val dimOrMember = OverrideData.parseSplitData(path)
        var dimName = path
        var memName = ""
        // Only an exactly two-part split is read as dimension plus member. Any other result keeps
        // the whole path as the dimension name, and every member of that dimension is listed.
        if (dimOrMember.size == 2) {
            dimName = dimOrMember[0]
            memName = dimOrMember[1]
        }
        val dimension = cubeWorkspace.metadata.dimensions[dimName]
        val factors = FactorNode(name = dimName)

        if (memName.isEmpty()) {
            //进行维度降级因子获取
            for (member in dimension.members) {
                buildFactors(member, factors);
            }
        } else {
            //进行单成员降级因子获取
            val member = dimension.members.tryGet(memName)
            // An unknown member name is not an error: nothing is added, and the result is an empty
            // JSON array.
            if (member != null) {
                buildFactors(member, factors);
            }
        }

        //转成JSON字符串
        setResult(propertyBag, JsonHelper.mapper.writeValueAsString(factors.factors))
        return propertyBag
    }

    private fun buildFactors(member: Member, factors: FactorNode) {
        val dimFactor =
            FactorNode(name = member.name, storageType = member.storageType.code, shieldType = member.aggShieldRule.name)
        val original = member.tryGetOriginal()
        // Only members whose original is an aggregation expression get factor children, each
        // carrying the factor member's name and its operator code as text. Members with no
        // original, or with another kind of expression, stay leaf nodes.
        if (original != null && original is AggExpressionUnit) {
            for (aggFactor in original.factors) {
                val factorNode = FactorNode(name = aggFactor.factor.name, oper = aggFactor.operator.code.toString())
                dimFactor.addChildren(factorNode)
            }
        }
        factors.addChildren(dimFactor)
    }

    private fun getResult(propertyBag: PropertyBag): String {
        return propertyBag["result"] as String
    }

    private fun setResult(propertyBag: PropertyBag, result: String) {
        propertyBag["result"] = result
    }

    private fun getPath(propertyBag: ImmutablePropertyBag): String {
        return propertyBag["path"] as String
    }

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, false)
            .addParameter(FunctionInfo.ParameterItem("path", Res.FactorFunctionExecutorParam_1))
            .addResult(FunctionInfo.ResultItem("result", null, "json"))
}
