/*
 * Collects the expression units and fixed members for one dimension. check requires at least one
 * unit, validates each unit, and then freezes the fixed-member filter.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res

class Axis(val dimension: Dimension) {
    private val _units: MutableList<ExpressionUnit> = java.util.ArrayList<ExpressionUnit>()

    val units: List<ExpressionUnit>
        get() = _units

    fun add(unit: ExpressionUnit) {
        _units.add(unit)
    }

    private val _fixedMembers: DimensionFilter = DimensionFilter(dimension)

    val fixedMembers: Collection<Member>
        get() = _fixedMembers.members

    /**
     * Members go straight into the filter's collection, so they should be added before check
     * freezes it.
     */
    fun add(fixedMember: Member) {
        _fixedMembers.members.add(fixedMember)
    }

    fun check() {
        if(_units.isEmpty())
            // An axis with no expression units is rejected.
            throw Res.getNotSupportedException(Res.AxisException_1)
        for (unit in _units) {
            unit.check()
        }
        // Freezing comes last, so if any unit check throws, the filter stays unfrozen.
        _fixedMembers.freeze();
    }

    override fun toString(): String {
        return "$dimension:$units"
    }
}
