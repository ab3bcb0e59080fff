/*
 * Builds, for one dimension, a lookup from a source member position to rows that say which target
 * member it feeds and with which operator. Axes are loaded first: fixed members map onto
 * themselves, then aggregate and piecewise units map each factor to its target. Afterwards
 * mappingRows takes a key, reads its member in this dimension and fills a reusable array with that
 * member's rows.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.SplitIntHashMap
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit

/**
 * 单维度拖数对应表
 */
internal class DimensionAggDependencyMappingTable {
    constructor(axis: Axis, isDynamicCalc: Boolean)
        : this(axis.dimension)
    {
        addAxis(axis, isDynamicCalc)
    }

    constructor(dimension: Dimension) {
        _dimension = dimension
        dimensionPosition = dimension.position
    }

    private val _dimension: Dimension

    val dimension: Dimension
        get() = _dimension
    val dimensionPosition: Int

    /**
     * Keyed by source member position. A key gets one collection, and each later row for the same
     * key is appended to it, which clears isAllMapToOneTarget.
     */
    private val mapToTarget = SplitIntHashMap.create<MemberAggDependencyMappingRowCollection>()

    /** 是否放在轴上的所有成员都映射到同一个成员上。 */
    var isAllMapToOneTarget = true
        private set

    /**
     * Cleared by the aggregate overload of addUnit, so fixed members must be added before it;
     * addAxis does this by taking fixedMembers before units.
     */
    private var allowAddStoredMember = true

    /**
     * 是否没有任何表达式规则。
     */
    var notAnyExpressionRule = true
        private set

    private fun addStoredMember(storedMember: Member) {
        if (!allowAddStoredMember) throw IllegalArgumentException("必须在添加计算成员前调用此方法。")

        // With dynamic calculation on, a fixed member must either be stored or have expression
        // rules enabled.
        if(dynamicCalcEnabled && !storedMember.storageType.isStored && !storedMember.expressionRuleEnabled)
            throw IllegalArgumentException("放在轴上的固定成员 ${storedMember.name} 不是存储类型。${storedMember.storageType}")

        val memberPosition = storedMember.position
        // A fixed member maps to itself with PLUS and the last flag true; for example, the member
        // at position 5 gets row (5, dimensionPosition, PLUS, true) under key 5.
        mapToTarget.add(memberPosition, MemberAggDependencyMappingRow(memberPosition, dimensionPosition, AggOperators.PLUS, true))
    }

    private fun addUnit(targetPosition: Int, factors: Iterable<AggFactor>, isDynamicCalc: Boolean) {
        for (f in factors)
            // Each factor feeds the target with its own operator; for example, A with PLUS and B
            // with MINUS into T add row (T, PLUS) under A and row (T, MINUS) under B.
            mapToTarget.add(f.factor.position, MemberAggDependencyMappingRow(targetPosition, dimensionPosition, f.operator, false))

        // This is only checked while the flag is still true; once cleared, it stays cleared.
        if (notAnyExpressionRule) {
            val member = _dimension.members[targetPosition]
            if (member.expressionRuleEnabled)
                notAnyExpressionRule = false
        }

        if (isDynamicCalc)
            // Under dynamic calculation, the target also maps onto itself in the same way as a
            // fixed member.
            mapToTarget.add(targetPosition, MemberAggDependencyMappingRow(targetPosition, dimensionPosition, AggOperators.PLUS, true))
        allowAddStoredMember = false
    }

    /**
     * 添加轴信息。
     */
    fun addAxis(axis: Axis, isDynamicCalc: Boolean) {
        for (st in axis.fixedMembers)
            addStoredMember(st)

        for (unit in axis.units) {
            val targetPosition = unit.target.position
            when (unit) {
                is AggExpressionUnit ->
                    addUnit(targetPosition, unit.factors, isDynamicCalc)

                is PiecewiseExpressionUnit ->
                    addUnit(targetPosition, unit, isDynamicCalc)
            }
        }
    }

    private fun addUnit(targetPosition: Int, unit: PiecewiseExpressionUnit, isDynamicCalc: Boolean) {
        for (expr in unit.expressions) {
            val calcExpression = expr.calcExpression
            when (calcExpression) {
                is AggExpressionUnit ->
                {
                    for(f in calcExpression.factors)
                    {
                        val memberPosition = f.factor.position
                        // Piecewise rows keep the unit, the expression and the factor rather than
                        // a plain row. A factor that is already in the table clears
                        // isAllMapToOneTarget again.
                        val list = mapToTarget[memberPosition]
                        if(list == null)
                            mapToTarget[memberPosition] = MemberAggDependencyMappingRowCollection().apply { add(unit, expr, f) }
                        else {
                            isAllMapToOneTarget = false
                            list.add(unit, expr, f)
                        }
                    }
                }
            }
        }

        // Any piecewise unit counts as an expression rule, whatever its expressions contain.
        notAnyExpressionRule = false

        if (isDynamicCalc)
            mapToTarget.add(targetPosition, MemberAggDependencyMappingRow(targetPosition, dimensionPosition, AggOperators.PLUS, true))
    }

    fun mappingRows(factor: IDimensionKeys, result: LocalSafeArray<MemberAggDependencyMappingRow>) {
        // The factor key's member in this dimension selects the rows. A member with no rows
        // empties result, so it holds no rows from an earlier call.
        val memberPosition = factor.get(dimensionPosition)
        val mappingRows = mapToTarget[memberPosition]
        if(mappingRows == null)
            result.clear()
        else
            mappingRows.mappingRows(factor, result)
    }

    private fun SplitIntHashMap<MemberAggDependencyMappingRowCollection>.add(memberPosition: Int, row: MemberAggDependencyMappingRow) {
        val list = this[memberPosition]
        if(list == null)
        {
            this[memberPosition] = MemberAggDependencyMappingRowCollection().apply { add(row) }
        }
        else
        {
            isAllMapToOneTarget = false
            list.add(row)
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("${_dimension.name}[${_dimension.position}]:")
        val members = _dimension.members
        // Each source member is printed as name[position], followed by its rows in braces.
        mapToTarget.foreach{k, v ->
            sb.append(" ${getMemberName(members[k])}:{")
            sb.append(v.mappingRow.joinToString(transform = { it.getDebugString(it.getMemberName(dimension)) }))
            sb.append("}")
        }

        return sb.toString()
    }

    private fun getMemberName(member: Member) = "${member.name}[${member.position}]"
}
