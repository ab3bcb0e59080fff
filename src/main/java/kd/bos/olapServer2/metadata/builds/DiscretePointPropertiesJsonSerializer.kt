package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MutableDiscretePointScope

/**
 * Writes the points of a discrete-point scope as an array of "member1,member2" strings, in the scope's dimension
 * order: the same form that DiscretePointScopeItem.points reads.
 */
class DiscretePointPropertiesJsonSerializer(private val cube: Cube) : StdSerializer<PointsJsonProxy>(PointsJsonProxy::class.java) {
    override fun serialize(value: PointsJsonProxy, gen: JsonGenerator, provider: SerializerProvider) {
        gen.writeStartArray()
        if (value.points.isNotEmpty()) {
            val dimensions = Array<Dimension>(value.dimensions.size) { cube.dimensions[value.dimensions[it]] }
            val scope = MutableDiscretePointScope<Dimension, Member>(dimensions, cube.dimensions.count, value.name)
            scope.read(value.points)
            for (point in scope) gen.writeString(point.joinToString(",") { it.name })
        }
        gen.writeEndArray()
    }
}
