/*
 * Member whose aggregation shield rule and original calculation expression can be replaced at
 * runtime. Each has a derived value that is computed on first use and then cached. The shield-rule
 * masker is rebuilt from the current rule after resetAggShieldRule clears it. For calculated
 * storage types, the expanded expression is built under this object's lock, through a dependency
 * container chosen by storage type. resetOriginalExpression clears it so that the next read
 * expands again.
 */
package kd.bos.olapServer2.metadata.xBuilds

import java.util.UUID

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.AbstractAggUnitDependencyContainer
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.IAggShieldRuleMasker
import kd.bos.olapServer2.metadata.LazyInitializedValue
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit

class XMember(xId: Int, name: String, aliases: Collection<String>, fixedNumber: Int, id: UUID, dimension: Dimension, storageType: MemberStorageTypes)
    : Member(xId, name, aliases, fixedNumber, id, dimension, storageType) {

    private val _aggShieldRule = LazyInitializedValue<AggShieldRule>()
    private var _aggShieldRuleMasker: IAggShieldRuleMasker? = null

    override val aggShieldRule: AggShieldRule
        get() = _aggShieldRule.value

    // A null cache falls through to loading. Under the All rule nothing is cached, so each
    // read re-evaluates and returns null.
    override val aggShieldRuleMasker: IAggShieldRuleMasker?
        get() = _aggShieldRuleMasker ?: lazyLoadAggShieldRuleMasker()

    private fun lazyLoadAggShieldRuleMasker(): IAggShieldRuleMasker? {
        val rule = _aggShieldRule.value
        return if (AggShieldRule.All == rule)
            null
        else
            rule.createAggShieldMemberRule(this).also { _aggShieldRuleMasker = it }
    }

    /**
     * Clearing the cached masker makes the next aggShieldRuleMasker read build it from newValue
     * instead of the old rule.
     */
    fun resetAggShieldRule(newValue: AggShieldRule) {
        _aggShieldRule.value = newValue
        _aggShieldRuleMasker = null
    }

    private val _originalExpression = LazyInitializedValue<ExpressionUnit?>()

    /**
     * Volatile so that the unlocked read in tryGetExpandedExpression sees a value stored inside
     * the synchronized build.
     */
    @Volatile
    private var _expandedExpression: ExpressionUnit? = null

    override fun tryGetOriginal(): ExpressionUnit? {
        return _originalExpression.value
    }

    // Takes the lock of buildExpandedExpression, so an expansion in progress cannot store the
    // expansion of the old expression after this reset.
    @Synchronized
    fun resetOriginalExpression(expression: ExpressionUnit?){
        _originalExpression.value = expression
        _expandedExpression = null
    }

    override fun tryGetExpandedExpression(): ExpressionUnit? {
        return when {
            // Non-calculated members have no expanded expression. Calculated members read the
            // cache without locking and take the lock only when the cache is empty.
            storageType.isCalculated -> _expandedExpression ?: buildExpandedExpression()
            else -> null
        }
    }

    private fun buildExpandedExpression(): ExpressionUnit {
        return synchronized(this) {
            // Checked again under the lock, so that two threads that miss the cache at the same
            // time expand only once.
            _expandedExpression ?: let {
                // Only the two dynamic storage types have a container; any other type reaching
                // here throws NotSupportedException.
                val container: AbstractAggUnitDependencyContainer<XMember> = when (storageType) {
                    MemberStorageTypes.DynamicCalc -> {
                        DynamicCalcAggUnitDependencyContainer()
                    }
                    MemberStorageTypes.DynamicCalcAndStored -> {
                        DynamicCalcAndStoredAggUnitDependencyContainer()
                    }
                    else -> {
                        throw NotSupportedException("${this} storageType not support. ${storageType}")
                    }
                }
                val result = container.getExpandedUnit(this)
                _expandedExpression = result
                result
            }
        }
    }

    private class DynamicCalcAggUnitDependencyContainer : AbstractAggUnitDependencyContainer<XMember>() {

        /**
         * Returns a wrapper for any member that is not stored, and null for a stored one.
         */
        override fun createWrapAggUnit(member: XMember): WrapExpressionMetadata? {
            return when {
                member.storageType.isStored -> null
                else -> WrapExpressionMetadata(member)
            }
        }

    }

    private class DynamicCalcAndStoredAggUnitDependencyContainer : AbstractAggUnitDependencyContainer<XMember>() {

        /**
         * Tests isCalculated rather than isStored, so a member that is both stored and calculated
         * is wrapped here but gets null from the DynamicCalc container.
         */
        override fun createWrapAggUnit(member: XMember): WrapExpressionMetadata? {
            return when {
                member.storageType.isCalculated -> {
                    WrapExpressionMetadata(member)
                }
                else -> null
            }
        }

    }
}
