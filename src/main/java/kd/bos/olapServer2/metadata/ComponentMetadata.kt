package kd.bos.olapServer2.metadata

import java.util.UUID

/**
 * A dimension, member or measure: a named object with aliases, a position and a global ID.
 */
abstract class ComponentMetadata(
    xId: Int,
    name: String,
    override val aliases: Collection<String>,
    val position: Int,
    val globalID: UUID
) : NamedMetadata(xId, name), IAliasedItem {
    companion object {
        val null_ID: UUID = UUID(0, 0)
    }
}
