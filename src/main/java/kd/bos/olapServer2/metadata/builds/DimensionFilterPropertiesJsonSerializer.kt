package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import java.util.UUID
import kd.bos.olapServer2.metadata.Cube

/**
 * Writes the members of a dimension filter by name; a globalID that names no member is written as it is.
 */
class DimensionFilterPropertiesJsonSerializer(private val cube: Cube) : StdSerializer<XDimensionFilterJsonProxy>(XDimensionFilterJsonProxy::class.java) {
    override fun serialize(value: XDimensionFilterJsonProxy, gen: JsonGenerator, provider: SerializerProvider) {
        val members = cube.dimensions[value.dimension].members
        gen.writeStartArray()
        for (id in value.members) gen.writeString(members.tryGet(UUID.fromString(id))?.name ?: id)
        gen.writeEndArray()
    }
}
