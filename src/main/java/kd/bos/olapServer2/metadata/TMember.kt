/*
 * A member that reports the All shield rule for every instance and takes its masker from the
 * constructor, but throws NotSupportedException when either of its expressions is requested.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit

internal class TMember(xId: Int,
                       name: String,
                       aliases: Collection<String>,
                       fixedNumber: Int,
                       globalID: UUID,
                       dimension: Dimension,
                       storageType: MemberStorageTypes,
                       override val aggShieldRuleMasker: IAggShieldRuleMasker?)
    : Member(xId, name, aliases, fixedNumber, globalID, dimension, storageType) {

    /**
     * This is fixed whatever masker was passed in, and the masker is exposed separately.
     */
    override val aggShieldRule: AggShieldRule get() {
        return AggShieldRule.All
    }

    override fun tryGetOriginal(): AggExpressionUnit? {
        throw NotSupportedException()
    }

    override fun tryGetExpandedExpression(): AggExpressionUnit? {
        throw NotSupportedException()
    }
}
