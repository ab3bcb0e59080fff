/*
 * Implements the "getCubeDataScopes" function, which returns the cube's data scopes as JSON,
 * optionally only those with a given name. It checks the workspace, builds a mapper from the cube
 * metadata, opens a writer context on the metadata storage, filters its cube builder's scopes by
 * name, and serializes them under "result". The mapper carries serializers for point and
 * dimension-filter proxies and leaves out null fields.
 */
package kd.bos.olapServer2.function

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.DimensionFilterPropertiesJsonSerializer
import kd.bos.olapServer2.metadata.builds.DiscretePointPropertiesJsonSerializer
import kd.bos.olapServer2.metadata.builds.PointsJsonProxy
import kd.bos.olapServer2.metadata.builds.XDimensionFilterJsonProxy
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class CubeDataScopeFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getCubeDataScopes"
    override val description: String
        get() = Res.CubeDataScopeFunctionExecutorDescription

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description)
                .addParameter(FunctionInfo.ParameterItem(scope_name, Res.CubeDataScopeParam_1, "string", false, false))
                .addResult(FunctionInfo.ResultItem("result", null, "json"))

    /**
     * A non-string value under this key makes the cast throw a ClassCastException.
     */
    private val ImmutablePropertyBag.name: String?
        get() = this[scope_name] as String?

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val r = PropertyBag()
        if (cubeWorkspace == null) {
            throw Res.getNullPointerException(Res.CubeWorkspaceNullException_1)
        }
        // The mapper is built for each call before the context opens.
        val mapper = createMapper(cubeWorkspace.metadata)
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cubeBuilder = writerContext.cubeBuilder
            val name = parameters.name
            val scopes = cubeBuilder.cubeDataScopes.let {
                // A null or empty name returns all scopes; otherwise the match is exact, so
                // duplicate names all return and no match serializes as [].
                if (!name.isNullOrEmpty()) it.filter { i -> i.name == name } else it
            }
            r["result"] = mapper.writeValueAsString(scopes)
        }
        return r
    }

    companion object {
        /**
         * The same key names the declared parameter and the key read by the extension property.
         */
        private const val scope_name = "name"

        /**
         * Each call returns a new mapper whose custom serializers receive the cube.
         */
        fun createMapper(cube: Cube): ObjectMapper {
            val mapper = ObjectMapper()
            // Null properties are left out of the output rather than written as null.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
            val module = SimpleModule()
            module.addSerializer(PointsJsonProxy::class.java, DiscretePointPropertiesJsonSerializer(cube))
            module.addSerializer(XDimensionFilterJsonProxy::class.java, DimensionFilterPropertiesJsonSerializer(cube))
            mapper.registerModule(module)
            return mapper
        }
    }
}
