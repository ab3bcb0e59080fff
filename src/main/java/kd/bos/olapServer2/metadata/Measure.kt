package kd.bos.olapServer2.metadata

import java.util.UUID

/**
 * A measure; position is its index in a row's measure values.
 */
class Measure(
    xId: Int,
    name: String,
    position: Int,
    globalID: UUID,
    val dataType: OlapDataTypes,
    val allowNull: Boolean
) : ComponentMetadata(xId, name, emptyList(), position, globalID) {
    override fun toString(): String {
        return "Measure[$position]:$name"
    }
}
