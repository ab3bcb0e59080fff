/*
 * Expands an optional query filter over every dimension of a cube and, from the resulting match
 * bitmaps, builds the axes for dynamic calculation and an equality comparer for dimension keys.
 * The init block walks dimensions in order. For each one it records the bitmap type and fills an
 * Axis with the matched members, adding dynamically calculated ones as their expanded expression.
 * It then feeds the axis to a MemberRangeAnalyzer and keeps it in dynamicCalcUnit only when it
 * holds a dynamically calculated member. The public values are fixed once init finishes.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.util.BitSet

import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.MemberRangeAnalyzer
import kd.bos.olapServer2.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.query.match.AbstractMatchBitmap
import kd.bos.olapServer2.query.match.MatchBitmapType
import kd.bos.olapServer2.query.models.Filter

class ExpandedDimensionFilter(cube: Cube,
                              sourceFilter: Filter?,
                              includeDynamicMemberWhenNullFilter: Boolean = false) {
    private val dimensionCount = cube.dimensions.count

    val expandedFilter: Filter?
    val equalityComparer: IEqualityComparer<IDimensionKeys>
    val dynamicCalcUnit: MultiDimensionAggComputingUnit
    val matchBitmapTypes: List<MatchBitmapType>

    private var _containDynamicCalc = false
    val containDynamicCalc: Boolean
        get() = _containDynamicCalc

    init {
        val getBitmapFun: (Int) -> AbstractMatchBitmap
        // Without a filter, every dimension gets the same kind of bitmap: full when dynamic
        // members are requested, otherwise stored-full over an empty bit set.
        if (sourceFilter == null) {
            expandedFilter = null
            getBitmapFun = if (includeDynamicMemberWhenNullFilter) {
                { AbstractMatchBitmap.createFullBitmap() }
            } else {
                { AbstractMatchBitmap.createStoredFullBitmap(BitSet()) }
            }
        } else {
            val expandedNode = FilterNode(cube, dimensionCount, sourceFilter, includeDynamicMemberWhenNullFilter)
            expandedFilter = expandedNode.expandedFilter
            getBitmapFun = { expandedNode.getBitmap(it) }
        }

        val analyzer = MemberRangeAnalyzer(cube)
        var dynamicCalcUnit = MultiDimensionAggComputingUnit(cube)
        val matchBitmapTypes = arrayListOf<MatchBitmapType>()
        for (index in 0 until dimensionCount) {
            val dimension = cube.dimensions[index]
            val axis = Axis(dimension)
            val bitmap = getBitmapFun(index)
            var hasDynamicCalcMember = false

            matchBitmapTypes.add(bitmap.matchBitmapType)

            when (bitmap.matchBitmapType) {
                MatchBitmapType.Full -> {
                    dimension.members.forEach {
                        // Kotlin's `or` does not short-circuit, so every member is still added
                        // after a dynamic one has been found.
                        hasDynamicCalcMember = hasDynamicCalcMember or addMemberToAxis(it, axis)
                    }
                }
                MatchBitmapType.StoredFull -> {
                    hasDynamicCalcMember = addMembersToAxis(dimension, bitmap, axis)
                    // Once the matched members include a dynamic one, every stored member of the
                    // dimension is added as well.
                    if (hasDynamicCalcMember) {
                        addMembersToAxis(dimension, createStoredFullBitset(dimension.members), axis)
                    }
                }
                MatchBitmapType.Match -> {
                    hasDynamicCalcMember = addMembersToAxis(dimension, bitmap, axis) or hasDynamicCalcMember
                }
                // A dimension matching nothing empties the unit and stops the loop, so
                // matchBitmapTypes ends with this entry and later dimensions are never scanned or
                // added.
                MatchBitmapType.Empty -> {
                    dynamicCalcUnit = MultiDimensionAggComputingUnit(cube)
                    break
                }
                else -> {
                }
            }

            analyzer[dimension].scan(axis)

            if (hasDynamicCalcMember) {
                dynamicCalcUnit.add(axis)
                _containDynamicCalc = true
            }
        }

        this.dynamicCalcUnit = dynamicCalcUnit
        this.equalityComparer = analyzer.createEqualityComparer()
        (this.equalityComparer as? TargetKeyEqualityComparer)?.converter = (analyzer.tryCreateLongConverter())
        this.matchBitmapTypes = matchBitmapTypes
    }

    /**
     * Gives the text "null" when no filter was supplied.
     */
    override fun toString(): String {
        return expandedFilter.toString()
    }

    /**
     * Visits set bits in ascending order and uses each bit index as a position in members. For
     * bits {2, 5}: nextSetBit(0) gives 2, nextSetBit(3) gives 5, nextSetBit(6) gives -1 and ends
     * the loop. Returns whether any visited member is dynamically calculated.
     */
    private fun addMembersToAxis(dimension: Dimension, bitmap: AbstractMatchBitmap, axis: Axis): Boolean {
        var hasDynamicCalcMember = false
        dimension.members.let { members ->
            var index = bitmap.nextSetBit(0)
            while (index >= 0) {
                hasDynamicCalcMember = hasDynamicCalcMember or
                        addMemberToAxis(members[index], axis)
                index = bitmap.nextSetBit(index + 1)
            }
        }

        return hasDynamicCalcMember
    }

    /**
     * Returns true only for a dynamically calculated member, which goes into the axis as its
     * expanded expression instead of as itself.
     */
    private fun addMemberToAxis(member: Member, axis: Axis) = if (member.storageType == MemberStorageTypes.DynamicCalc) {
        axis.add(member.expandedExpression)
        true
    } else {
        axis.add(member)
        false
    }

    /**
     * Sets one bit per stored member at that member's position, leaving every other member's bit
     * clear.
     */
    private fun createStoredFullBitset(members: MemberCollection): AbstractMatchBitmap {
        val bitSet = BitSet()
        members.forEach {
            if (it.storageType.isStored) {
                bitSet.set(it.position)
            }
        }
        return AbstractMatchBitmap.createStoredFullBitmap(bitSet)
    }
}
