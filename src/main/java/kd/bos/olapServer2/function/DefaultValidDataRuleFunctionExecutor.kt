/*
 * Returns the cube's valid data rules as one JSON string under the "result" key. It reads the
 * rules from the cube builder of a metadata writer context. It then serializes them with a mapper
 * built on each call from the cube's metadata, so dimension filters inside the rules are written
 * against that cube.
 */
package kd.bos.olapServer2.function

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.DimensionFilterPropertiesJsonSerializer
import kd.bos.olapServer2.metadata.builds.ValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.XDimensionFilterJsonProxy
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class DefaultValidDataRuleFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getValidDataRules"
    override val description: String
        get() = Res.DefaultValidDataRuleFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(functionName = name, description = description)
            .addResult(FunctionInfo.ResultItem("result", null, "json"))
    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag {
        val propertyBag = PropertyBag()
        if (cubeWorkspace == null) {
            throw Res.getNullPointerException(Res.CubeWorkspaceNullException_1);
        }
        val objectMapper = createMapper(cubeWorkspace.metadata)
        // The writer context is opened with use, so it is closed once the block ends, even if
        // writing the JSON throws. The rules are read and serialized while it is still open.
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            var builder = writerContext.cubeBuilder
            var validDataRules = ArrayList<ValidDataRuleBuilder>()
            validDataRules.addAll(builder.validDataRules)
            propertyBag["result"] = objectMapper.writeValueAsString(validDataRules);
        }
        return propertyBag;
    }


    private fun createMapper(cube: Cube): ObjectMapper {
        val mapper = ObjectMapper()
        //值为null的属性不输出
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)

        val module = SimpleModule()
        // Any XDimensionFilterJsonProxy inside a rule is written by a
        // DimensionFilterPropertiesJsonSerializer constructed with the cube passed in, so each
        // mapper is tied to that one cube.
        module.addSerializer(
            XDimensionFilterJsonProxy::class.java,
            DimensionFilterPropertiesJsonSerializer(cube)
        )
        mapper.registerModule(module)
        return mapper
    }
}
