/*
 * Pairs a member with the operator that combines it into an aggregation, built from a source pair
 * whose operator is a one-character string. Two parsers exist: the basic one accepts only + and -
 * and lets ~ drop the factor, while the full one also accepts * and /. Equality and hashing use
 * only the member name and operator, so xId and id are ignored.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggPair
import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.tools.Res

class AggFactor(xId: Int, val factor: Member, val id: String?, val operator: AggOperators) : AbstractMetadata(xId) {
    companion object {
        /**
         * Returns null when the operator is '~', which lets callers such as ExpressionUnit filter
         * the pair out with mapNotNull.
         */
        fun createBasicAggFactor(source: AggPair, members: MemberCollection): AggFactor? {
            val operator = getBasicOperator(source.aggOprt) ?: return null
            return AggFactor(members[source.name], operator)
        }

        fun createFrom(source: AggPair, members: MemberCollection): AggFactor {
            return AggFactor(members[source.name], getOperator(source.aggOprt))
        }

        private fun getOperator(str: String): AggOperators {
            // An empty or multi-character operator string such as "+-" is rejected before its
            // first character is read.
            if (str.length != 1)
                throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)
            return when(str[0]) {
                '+' -> AggOperators.PLUS
                '-' -> AggOperators.SUBTRACT
                '*' -> AggOperators.MULTIPLY
                '/' -> AggOperators.DIVIDE
                else -> throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)
            }
        }

        // '~' marks a factor that is ignored, so no operator is returned for it
        private fun getBasicOperator(str: String): AggOperators? {
            if (str.length != 1)
                throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)
            return when(str[0]) {
                '+' -> AggOperators.PLUS
                '-' -> AggOperators.SUBTRACT
                '~' -> null
                else -> throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_2, str)
            }
        }
    }

    constructor(factor: Member, operator: AggOperators) : this(-1, factor, null, operator)

    override fun toString(): String {
        return "$operator ${factor.name}"
    }

    override fun equals(other: Any?): Boolean {
        return other is AggFactor && factor.name == other.factor.name && operator == other.operator
    }

    /**
     * The hash combines the same two fields that equals compares, so equal factors always produce
     * equal hashes.
     */
    override fun hashCode(): Int {
        return factor.name.hashCode() * 31 + operator.hashCode()
    }
}
