/*
 * Base of the scope items read from JSON; the "type" property picks slice, black/white or discrete
 * point scope, and each subtype turns its member names into a CubeDataScopeBuilder for the given
 * cube builder.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder

/**
 * A cube data scope given by member names. The "type" names are those of CubeDataScopeBuilder.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = SliceScopeItem::class, name = "sliceScope.v1"),
    JsonSubTypes.Type(value = BlackWhiteScopeItem::class, name = "blackWhiteScope.v1"),
    JsonSubTypes.Type(value = DiscretePointScopeItem::class, name = "discretePointScope.v1")
)
abstract class CubeDataScopeItem(name: String) : MetadataItem(name) {
    /**
     * Nested scopes are built with the same cube builder.
     */
    abstract fun createBuilder(cubeBuilder: CubeBuilder): CubeDataScopeBuilder
}
