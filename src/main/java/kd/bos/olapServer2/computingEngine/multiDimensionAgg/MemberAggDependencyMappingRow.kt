/*
 * A mapping row sets one key dimension to its target member and carries the aggregation operator
 * and a stored flag. Debug strings prefix "*" when the row is stored and append the operator code
 * unless the operator is PLUS.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

internal class MemberAggDependencyMappingRow(
    private val targetMember: Int,
    private val dimensionPosition: Int,
    val operator: AggOperators,
    val isStored: Boolean
) {

    fun transform(key: IntArray) {
        // The key is changed in place, and only at dimensionPosition.
        key[dimensionPosition] = targetMember
    }

    override fun toString(): String {
        return getDebugString(targetMember.toString())
    }

    fun getDebugString(memberName: String): String {
        return (if (isStored) "*" else "") +
                memberName +
                (if (operator == AggOperators.PLUS) "" else operator.code.toString())
    }

    fun getMemberName(dimension: Dimension): String {
        val member: Member = dimension.members[targetMember]
        return member.name + "[" + targetMember + "]"
    }

    companion object {
        val empty = MemberAggDependencyMappingRow(-1, -1, AggOperators.PLUS, false)
    }
}
