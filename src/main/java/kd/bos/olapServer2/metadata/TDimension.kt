/*
 * Builds a dimension whose members come from a member builder collection, creating them once at
 * construction and then picking a default member by name.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.metadata.builds.MemberBuilderCollection

internal class TDimension(xId: Int,
                          Name: String,
                          aliases: Collection<String>,
                          Position: Int,
                          globalID: UUID,
                          AllowNull: Boolean,
                          ContinuousData: Boolean,
                          DataFormat: String,
                          IndexFormat: String,
                          defaultMemberName: String?,
                          builderMembers: MemberBuilderCollection)
    : Dimension(xId, Name, aliases, Position, globalID, AllowNull, ContinuousData, DataFormat, IndexFormat) {
    override val members: MemberCollection

    override val defaultMember: Member?

    init {
        // Members keep the builders' order and each is built against this dimension, so every slot
        // is set before requireNoNulls runs.
        val memberArray = arrayOfNulls<Member>(builderMembers.size)
        for (i in memberArray.indices) {
            memberArray[i] = builderMembers.get(i).tempBuild(this)
        }
        this.members = MemberCollection(memberArray.requireNoNulls(), this)

        // A null or empty name leaves the dimension without a default member.
        this.defaultMember = if (defaultMemberName.isNullOrEmpty()) null else members.get(defaultMemberName)
    }
}
