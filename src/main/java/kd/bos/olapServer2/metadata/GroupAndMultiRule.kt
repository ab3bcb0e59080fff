/*
 * Builds storage and aggregation shield rules for the Period dimension from a list of past
 * periods. On first use it finds the root Period members and walks each calculated member's
 * original expression recursively. This sorts members into three sets, and each set is paired with
 * a BlackList rule over a different set of dimensions. createAggShieldMemberRule then turns those
 * pairs into per-position bitset arrays for a masker. That one-time build is guarded by a volatile
 * flag, so the lateinit rule arrays are filled before any masker is made.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.collections.objectModel.ImmutableArray

/**
 * 按过往期间屏蔽存储和汇总的规则
 */
class GroupAndMultiRule(xId: Int, name: String, val pastPeriods:Array<String>, private val groupByDimension: Dimension, private val dimensions: DimensionCollection) : AggShieldRule(xId, name) {



    private val groupByDimensionPosition = groupByDimension.position

    /**
     * Filled only by endBuild; reading before checkEndBuild would throw because of lateinit.
     */
    private lateinit var storedShieldRules: Array<Pair<AggShieldRule, Array<Member>>>
    private lateinit var aggShieldRules: Array<Pair<AggShieldRule, Array<Member>>>


    /**
     * Returns true when the node is a past period or is calculated and every factor of its
     * original expression is, recursively. Set 0 is stored-shield, set 1 is the first agg-shield
     * set and set 2 is the second agg-shield set. Example: with Q1 = Jan+Feb+Mar and past {Jan,
     * Feb}, Jan and Feb go to set 0 and then set 2, and the call returns false. With all three
     * months past, Q1 and the months go to set 0, the months also go to set 1, and the call
     * returns true.
     */
    private fun setAggShieldRule(node: Member, memberSets: Array<HashSet<Member>>, pastPeriodsSet: Set<String>): Boolean {
        if (pastPeriodsSet.contains(node.name)) {
            memberSets[0].add(node)
            return true
        }
        if(node.storageType.isCalculated){
            val originalExp = node.tryGetOriginal()
            if(originalExp!= null){
                val aggFactors = originalExp.factors
                val pastPeriodList = ArrayList<Member>()
                for (aggFactor in aggFactors) {
                    val member = aggFactor.factor
                    if (setAggShieldRule(member, memberSets, pastPeriodsSet)) {
                        pastPeriodList.add(member)
                    }
                }
                if(pastPeriodList.size == aggFactors.size){
                    memberSets[0].add(node)
                    for (aggFactor in aggFactors) {
                        memberSets[0].add(aggFactor.factor)
                        memberSets[1].add(aggFactor.factor)
                    }
                    return  true
                }else if(pastPeriodList.size < aggFactors.size){
                    for (member in pastPeriodList) {
                        memberSets[2].add(member)
                    }
                    return false
                }else{
                    throw RuntimeException()
                }
            }
        }
        return false

    }



    /**
     * Roots are members that never appear as a factor in any calculated member's original
     * expression; members with no original expression are skipped as parents.
     */
    private fun findRootNodes(members: MemberCollection): List<Member> {

        val memberSet = members.toHashSet()
        for (member in members) {
            if (member.storageType.isCalculated) {
                val unit = member.tryGetOriginal() ?: continue
                for (aggFactor in unit.factors) {
                    memberSet.remove(aggFactor.factor)
                }
            }
        }
        return memberSet.toList()
    }

    /**
     * These three dimensions are left out of every BlackList built in endBuild.
     */
    private fun isShieldedDimension(dimensionName: String): Boolean {
        return when (dimensionName) {
            "Entity" -> false
            "Process" -> false
            "AuditTrail" -> false
            else -> true
        }
    }

    @Volatile
    private var _isEndBuild = false
    /**
     * Double-checked locking makes endBuild run once; the flag is set only after both rule arrays
     * are assigned.
     */
    private fun checkEndBuild(){
        if(_isEndBuild){
            return
        }
        synchronized(this){
            if(!_isEndBuild){
                endBuild()
                _isEndBuild = true
            }
        }
    }

    private fun endBuild(){


        val periodDimension = dimensions.get("Period")

        val periodMembers = periodDimension.members

        // Keeps only names that exist in Period and are stored members; other names are dropped
        // silently.
        val pastPeriodsSet = pastPeriods
            .filter { periodMembers.contains(it) && periodMembers[it].storageType.isStored }
            .toSet()

        val storedShieldNoneMembers = HashSet<Member>()
        val aggShieldNoneMembers1 = HashSet<Member>()
        val aggShieldNoneMembers2 = HashSet<Member>()
        val memberSets =  arrayOf(storedShieldNoneMembers,aggShieldNoneMembers1, aggShieldNoneMembers2)
        val rootNodes = findRootNodes(periodMembers)
        // A calculated root is always added to set 1, whatever the recursion returns; a stored
        // root goes to sets 0 and 1 only when it is a past period.
        for (member in rootNodes) {
            if (member.storageType.isCalculated) {
                setAggShieldRule(member, memberSets, pastPeriodsSet)
                memberSets[1].add(member)
            } else {
                if(pastPeriodsSet.contains(member.name)){
                    memberSets[0].add(member)
                    memberSets[1].add(member)
                }
            }
        }

        // The three rules widen in steps: rule 0 covers every dimension except the three above,
        // rule 1 also leaves out Year, and rule 2 also leaves out Year and Period.
        val shieldDimension0 = dimensions.filter {
            isShieldedDimension(it.name)
        }

        val aggRule0 =
            BlackList(-1, "${name}_other0", dimensions, ImmutableArray(shieldDimension0.toTypedArray()))

        val storedShieldRules = arrayOf<Pair<AggShieldRule, Array<Member>>>(Pair(aggRule0, storedShieldNoneMembers.toTypedArray()))

        val shieldDimension1 = dimensions.filter {
            it.name != "Year" && isShieldedDimension(it.name)
        }

        val aggRule1 =
            BlackList(-1, "${name}_other1", dimensions, ImmutableArray(shieldDimension1.toTypedArray()))

        val shieldDimension2 = dimensions.filter {
            it.name != "Year" && it.name != "Period" && isShieldedDimension(it.name)
        }

        val aggRule2 =
            BlackList(-1, "${name}_other2", dimensions, ImmutableArray(shieldDimension2.toTypedArray()))

        val aggShieldRules = arrayOf<Pair<AggShieldRule, Array<Member>>>(Pair(aggRule1, aggShieldNoneMembers1.toTypedArray()),
            Pair(aggRule2, aggShieldNoneMembers2.toTypedArray()))
        this.storedShieldRules = storedShieldRules
        this.aggShieldRules = aggShieldRules




    }

    override fun createAggShieldMemberRule(member: Member): IAggShieldRuleMasker {
        checkEndBuild()
        // New bitset arrays are built on every call; only the rule pairs are cached.
        val notMatchBitSet = ImmutableBitSet.createWithFalse(dimensions.count)
        val aggBitSets = initBitSets(notMatchBitSet, dimensions, aggShieldRules)
        val storedBitSets = initBitSets(notMatchBitSet, dimensions, storedShieldRules)
        return GroupAndMultiRuleAggShieldRuleMasker(this, groupByDimensionPosition, aggBitSets, storedBitSets)
    }

    private fun initBitSets(notMatchBitSet: ImmutableBitSet, dimensions: DimensionCollection, rules: Array<Pair<AggShieldRule, Array<Member>>>): Array<ImmutableBitSet> {

        // The array is indexed by member position, and every slot first shares the same all-false
        // bitset.
        val arrayLength = groupByDimension.members.nextUnusedPosition
        val bitSets = Array(arrayLength) { notMatchBitSet }

        for ((rule, members) in rules) {

            // Each rule kind maps to one bitset that is shared by all of its members: BlackList
            // uses the positions of its shielded dimensions, All the all-false set and None the
            // all-true set.
            val set = when (rule) {
                is BlackList -> {
                    val positions = rule.shieldDimensions.map { it.position }.toIntArray()
                    ImmutableBitSet.createWithFalse(dimensions.count, positions)
                }
                is All ->
                    notMatchBitSet
                is None ->
                    ImmutableBitSet.createWithTrue(dimensions.count)
                else ->
                    throw RuntimeException()
            }
            // Rules are applied in array order, so a member listed in both agg sets ends up with
            // the rule 2 bitset.
            for (m in members) {
                bitSets[m.position] = set
            }
        }
        return bitSets
    }


}
