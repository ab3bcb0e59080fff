/*
 * Lists each member of a dimension, or one chosen member, as a JSON array under "result". Each
 * entry carries the member's storage type, its shield rule and, when it has one, its calculation
 * expression. OverrideData.parseSplitData splits the "path" parameter, and only an exact two-part
 * result selects a single member; otherwise the whole path names the dimension. buildFactors turns
 * each member's original expression into a builder object placed on the node. The list is then
 * serialized with the mapper from CubeDataScopeFunctionExecutor.createMapper for this cube.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.PiecewisePairBuilder
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class FactorFunctionExecutorV2 : IFunctionExecutor {
    override val name: String
        get() = "getFactorsV2"
    override val description: String
        get() = Res.FactorFunctionExecutorDescription
    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag {
        val path = getPath(parameters)
        val propertyBag = PropertyBag()
        if (cubeWorkspace == null) {
            throw Res.getNullPointerException(Res.CubeWorkspaceNullException_1);
        }
        // An empty path fails here, while a null or non-string value has already failed in the
        // cast inside getPath.
        if (path.isEmpty()) {
            throw Res.getRuntimeException(Res.FactorFunctionExecutorException_2);
        }
        val dimOrMember = OverrideData.parseSplitData(path)
        var dimName = path
        var memName = ""
        if (dimOrMember.size == 2) {
            dimName = dimOrMember[0]
            memName = dimOrMember[1]
        }
        val dimension = cubeWorkspace.metadata.dimensions[dimName]
        val factors = FactorNodeV2(name = dimName)

        if (memName.isEmpty()) {
            //进行维度降级因子获取
            for (member in dimension.members) {
                buildFactors(member, factors);
            }
        } else {
            //进行单成员降级因子获取
            val member = dimension.members.tryGet(memName)
            if (member != null) {
                buildFactors(member, factors);
            }
        }
        // The mapper is built from this cube's metadata on every call, and it is what serializes
        // the expression builders attached in buildFactors.
        var objectMapper = CubeDataScopeFunctionExecutor.createMapper(cubeWorkspace.metadata)
        setResult(propertyBag, objectMapper.writeValueAsString(factors.factors))
        return propertyBag
    }

    private fun buildFactors(member: Member, factors: FactorNodeV2) {
        val dimFactor =
            FactorNodeV2(
                name = member.name,
                storageType = member.storageType.code,
                shieldType = member.aggShieldRule.name
            )
        val original = member.tryGetOriginal()
        // Each branch adds the member node exactly once; the expression type only decides what
        // calcExpression holds. A piecewise expression is rebuilt pair by pair into a new
        // PiecewiseExpressionUnitBuilder, and an aggregation expression is wrapped in
        // AggExpressionUnitBuilder. Any other or absent original leaves calcExpression unset.
        if (original != null) {
            if (original is PiecewiseExpressionUnit) {
                val builder = PiecewiseExpressionUnitBuilder()
                for (pair in original.expressions) {
                    builder.expressions.add(PiecewisePairBuilder(pair))
                }
                dimFactor.calcExpression = builder
                factors.addChildren(dimFactor)
            } else if (original is AggExpressionUnit) {
                dimFactor.calcExpression = AggExpressionUnitBuilder(original)
                factors.addChildren(dimFactor)
            } else
                factors.addChildren(dimFactor)
        } else factors.addChildren(dimFactor)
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
