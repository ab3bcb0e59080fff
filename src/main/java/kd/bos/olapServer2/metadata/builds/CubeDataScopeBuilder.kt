/*
 * Defines the polymorphic base for cube data scope builders, each a view over an XObject whose
 * "type" field records its concrete kind. Jackson picks the subclass from the "type" property
 * using the names in JsonSubTypes. select(XObject) makes the same choice for stored objects, while
 * select(builder) stamps the matching type string onto the builder's XObject. from(CubeDataScope)
 * wraps a built scope in the builder for its kind, and each subclass's build turns the builder
 * back into a CubeDataScope.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.BlackWhiteScope
import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.DiscretePointScope
import kd.bos.olapServer2.metadata.SliceScope
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = DiscretePointScopeBuilder::class, name = "discretePointScope.v1"),
    JsonSubTypes.Type(value = SliceScopeBuilder::class, name = "sliceScope.v1"),
    JsonSubTypes.Type(value = BlackWhiteScopeBuilder::class, name = "blackWhiteScope.v1")
)
abstract class CubeDataScopeBuilder(@field:JsonIgnore override val x: XObject)
    : IXObjectView
    , INamedBuilder
{
    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 1251)
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 1252)

        /**
         * Private extension property, so the raw type string of an XObject is read and written
         * only inside this companion.
         */
        private var XObject.type : String
            get() = getValue(TYPE_FIELD)
            set(value) = setValue(TYPE_FIELD, value)

        /**
         * A missing or unrecognised type string throws the NotSupportedException obtained from
         * Res, carrying the current version string.
         */
        fun select(xObj : XObject) : CubeDataScopeBuilder{
            return when(xObj.type) {
                "discretePointScope.v1" -> DiscretePointScopeBuilder(xObj)
                "blackWhiteScope.v1" -> BlackWhiteScopeBuilder(xObj)
                "sliceScope.v1" -> SliceScopeBuilder(xObj)
                else-> throw Res.getNotSupportedException(Res.CommonException_10, Version.currentVersion.toString())
            }
        }

        /**
         * Each known subclass gets the same string Jackson uses for it, so select(XObject) reads
         * the object back as the same class; any other subclass throws.
         */
        fun select(builder : CubeDataScopeBuilder) : XObject {
            when(builder) {
                is DiscretePointScopeBuilder-> {
                    builder.x.type = "discretePointScope.v1"
                }
                is SliceScopeBuilder-> {
                    builder.x.type = "sliceScope.v1"
                }
                is BlackWhiteScopeBuilder-> {
                    builder.x.type = "blackWhiteScope.v1"
                }
                else-> throw NotSupportedException()
            }
            return builder.x
        }

        /**
         * Maps each built scope kind to its builder; any other CubeDataScope kind throws
         * NotSupportedException.
         */
        fun from(source : CubeDataScope) : CubeDataScopeBuilder {
            return when(source) {
                is DiscretePointScope-> {
                    DiscretePointScopeBuilder(source)
                }
                is SliceScope-> {
                    SliceScopeBuilder(source)
                }
                is BlackWhiteScope-> {
                    BlackWhiteScopeBuilder(source)
                }
                else-> throw NotSupportedException()
            }
        }
    }

    // When the name is empty, the property is left out of the JSON.
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY)
    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    // Each subclass produces its CubeDataScope from its own XObject and the dimensions passed in.
    abstract fun build(dimensions: DimensionCollection): CubeDataScope
}
