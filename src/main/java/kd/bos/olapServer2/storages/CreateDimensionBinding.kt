package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.events.CreateDimensionEvent

/**
 * Before a dimension is added to a cube with rows: the existing rows take the default member, so
 * there must be one, and it must be a member of the new dimension.
 */
class CreateDimensionBinding(private val event: CreateDimensionEvent) : () -> Unit {
    override fun invoke() {
        require(event.rowCount >= 0)
        val defaultMember = event.defaultMemberBuilder
        if (event.rowCount > 0) {
            requireNotNull(defaultMember) { "dimension ${event.dimBuilder.name} needs a default member, because the cube has rows" }
        }
        if (defaultMember != null) {
            val members = event.dimBuilder.members
            if (!members.contains(defaultMember.name)) {
                members.add(defaultMember)
                members.buildNameIndexes()
                members.repairFixedNumber()
            }
            event.dimBuilder.defaultMemberName = defaultMember.name
        }
    }
}
