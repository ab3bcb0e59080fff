/*
 * Dimension whose member collection comes from a caller-supplied factory, which receives this
 * dimension while it is still being constructed; the default member is resolved once by name after
 * the members exist.
 */
package kd.bos.olapServer2.metadata.xBuilds

import java.util.UUID

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection

class XDimension(xId: Int, name: String, aliases: Collection<String>, position: Int, globalID: UUID,
                 allowNull: Boolean, continuousData: Boolean, dataFormat: String, indexFormat: String,
                 defaultMemberName: String?, membersCreator: (Dimension) -> MemberCollection)
    : Dimension(xId, name, aliases, position, globalID, allowNull, continuousData, dataFormat, indexFormat) {

    /**
     * Must stay declared before defaultMember: property initializers run in order, and the
     * default-member lookup reads this field.
     */
    private val Members: MemberCollection = membersCreator(this)

    override val members: MemberCollection
        get() = Members

    override val defaultMember: Member? = when {
        defaultMemberName.isNullOrEmpty() -> null
        else -> Members[defaultMemberName]
    }
}
