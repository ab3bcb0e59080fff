/*
 * Base metadata for a cube dimension that checks its name and formats when built and answers
 * per-member questions through lazily built position filters. Calculated, dynamic-calc,
 * expression-rule and agg-shield-rule members are each gathered on first use into a white-list
 * filter over member positions. Each filter has a companion flag that records whether any member
 * matched. The filters are cached in private fields and never rebuilt, so they reflect the members
 * as they stood at first use. The masker for an Other agg-shield rule is cached the same way after
 * its first request.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID
import kotlin.math.min

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.tools.StringValidator

abstract class Dimension(
        xId: Int,
        name: String,
        aliases: Collection<String>,
        position: Int,
        globalID: UUID,
        val AllowNull: Boolean,
        val ContinuousData: Boolean,
        val DataFormat: String,
        val IndexFormat: String

) : ComponentMetadata(xId, name, aliases, position, globalID) {

    /**
     * Construction fails with IllegalArgumentException if either format string is empty or
     * globalID equals the null ID.
     */
    init {
        StringValidator.validate(name)
        require(DataFormat.isNotEmpty())
        require(IndexFormat.isNotEmpty())
        require(globalID != ComponentMetadata.null_ID)
    }

    val caption: String
        get() {
            throw RuntimeException()
        }

    val description: String
        get() {
            throw RuntimeException()
        }


    abstract val members: MemberCollection

    /**
     * Builds the calculated-member filter on the first call, then tests the position against the
     * cached filter.
     */
    fun isCalculatedMember(memberPosition: Int): Boolean {
        return this.initIsCalculatedMemberFilter().match(memberPosition)
    }

    /**
     * The filter build must run first because the flag is set only as a side effect of it; when no
     * member is calculated the flag stays null, and == true turns that into false.
     */
    val existAnyCalculatedMember: Boolean
        get() {
            initIsCalculatedMemberFilter()
            return _existAnyCalculatedMember == true
        }

    private var _isCalculatedMemberFilter: INumberSetFilter? = null

    private var _existAnyCalculatedMember: Boolean? = null

    val isCalculatedMemberFilter: INumberSetFilter
        get() {
            return initIsCalculatedMemberFilter()
        }

    private fun initIsCalculatedMemberFilter(): INumberSetFilter {
        var isCalculatedMemberFilter = _isCalculatedMemberFilter
        if (isCalculatedMemberFilter == null) {
            // The argument is members.nextUnusedPosition capped at 2048, so 5000 gives 2048 and
            // 300 gives 300.
            val list = NumberSetFilter(min(members.nextUnusedPosition, 2048))
            for (member in members) {
                if (member.storageType.isCalculated) {
                    list.add(member.position)
                    _existAnyCalculatedMember = true
                }
            }
            isCalculatedMemberFilter = list.getWhiteListFilter()
            _isCalculatedMemberFilter = isCalculatedMemberFilter
        }
        return isCalculatedMemberFilter
    }

    abstract val defaultMember: Member?

    val existAnyDynamicCalcMember: Boolean
        get() {
            initIsDynamicCalcMemberFilter()
            return _existAnyDynamicCalcMember == true
        }

    private var _isDynamicCalcMemberFilter: INumberSetFilter? = null

    private var _existAnyDynamicCalcMember: Boolean? = null

    val isDynamicCalcMemberFilter: INumberSetFilter
        get() = initIsDynamicCalcMemberFilter()

    /**
     * Same scheme as the calculated filter, but it matches only members whose storage type is
     * exactly DynamicCalc.
     */
    private fun initIsDynamicCalcMemberFilter(): INumberSetFilter {
        var isDynamicCalcOnlyMemberFilter = _isDynamicCalcMemberFilter
        if (isDynamicCalcOnlyMemberFilter == null) {
            val list = NumberSetFilter(min(members.nextUnusedPosition, 2048))
            for (member in members) {
                if (member.storageType == MemberStorageTypes.DynamicCalc) {
                    list.add(member.position)
                    _existAnyDynamicCalcMember = true
                }
            }
            isDynamicCalcOnlyMemberFilter = list.getWhiteListFilter()
            _isDynamicCalcMemberFilter = isDynamicCalcOnlyMemberFilter
        }
        return isDynamicCalcOnlyMemberFilter
    }

    fun isDefinedAggShieldRule(memberPosition: Int): Boolean {
        // The elvis operator skips the init call once the filter is cached, and init checks the
        // cache again itself.
        return (_isDefinedAggShieldRuleList ?: initAggShieldRuleList()).match(memberPosition)
    }

    fun isDefinedExpressionRule(memberPosition: Int): Boolean {
        return (_isDefinedExpressionRuleList ?: initExpressionRuleList()).match(memberPosition)
    }

    private fun initExpressionRuleList(): INumberSetFilter {
        var nsf = _isDefinedExpressionRuleList
        if (nsf == null) {
            val list = NumberSetFilter(min(members.nextUnusedPosition, 2048))
            // Unlike the two storage-type filters, this flag is assigned false explicitly, so it
            // is never null after the build.
            var hasAnyRule = false
            for (member in members) {
                if (member.expressionRuleEnabled) {
                    list.add(member.position)
                    hasAnyRule = true
                }
            }
            nsf = list.getWhiteListFilter()
            _isDefinedExpressionRuleList = nsf
            _hasExpressionRule = hasAnyRule
        }
        return nsf
    }

    private fun initAggShieldRuleList(): INumberSetFilter {
        var nsf = _isDefinedAggShieldRuleList
        if (nsf == null) {
            val list = NumberSetFilter(min(members.nextUnusedPosition, 2048))
            var hasAnyRule = false
            for (member in members) {
                // Members without an agg-shield masker are skipped, and any non-null masker counts
                // as a defined rule.
                member.aggShieldRuleMasker ?: continue
                list.add(member.position)
                hasAnyRule = true
            }
            nsf = list.getWhiteListFilter()
            _isDefinedAggShieldRuleList = nsf
            _hasAnyAggShieldRule = hasAnyRule
        }
        return nsf
    }


    private var _hasAnyAggShieldRule: Boolean? = null

    private var _isDefinedAggShieldRuleList: INumberSetFilter? = null

    private var _hasExpressionRule: Boolean? = null

    private var _isDefinedExpressionRuleList: INumberSetFilter? = null

    val hasAnyAggShieldRule: Boolean
        get() {
            // The flag is written only by initAggShieldRuleList, so a null filter field marks that
            // the build has not run yet.
            if (_isDefinedAggShieldRuleList == null) {
                initAggShieldRuleList()
            }
            return _hasAnyAggShieldRule == true
        }

    val hasAnyExpressionRule: Boolean
        get() {
            if (_isDefinedExpressionRuleList == null)
                initExpressionRuleList()
            return _hasExpressionRule == true
        }

    private var _otherAggShieldRuleMasker: IAggShieldRuleMasker? = null

    /**
     * The first masker built is cached, and later calls return it whatever otherRule or
     * dimensionCount they pass.
     */
    fun getOtherAggShieldRuleMasker(otherRule: AggShieldRule.Other, dimensionCount: Int): IAggShieldRuleMasker {
        val masker = _otherAggShieldRuleMasker
        return if (masker == null) {
            otherRule.let { aggShieldRule ->
                CachedAggShieldRuleMasker(
                        aggShieldRule,
                        ImmutableBitSet.createWithTrue(dimensionCount, intArrayOf(position))
                ).also {
                    _otherAggShieldRuleMasker = it
                }
            }
        } else {
            masker
        }
    }

    override fun toString(): String {
        // For example, this yields Dimension[2]:Entity (RealCount=10,AllowNull=false).
        return "Dimension[" + position + "]:" + name + " (RealCount=" + members.realCount + ",AllowNull=" + AllowNull + ')'
    }

}
