/*
 * Builds a multi-dimension aggregation unit from a MultiDimensionAggExpression and the outer
 * dimension filters, then gives per-dimension lists of factor and target members. The companion
 * factory first copies the outer filters, removing calculated members that have no expression
 * rule. It then turns each expression axis into an Axis made of expression units plus fixed
 * members. An axis with only fixed members becomes a filter on its dimension instead of an axis.
 * When a filter is left with no members, or an axis ends up with nothing in it, the factory
 * returns a fresh unit with no axes and no filters.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.dataSources.AggAxis
import kd.bos.olapServer2.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res

class MultiDimensionAggComputingUnit {
    val axes: List<Axis>
        get() = _axes;

    val filters: Map<Dimension, DimensionFilter>
        get() = this._filters;

    /**
     * Sets the flag at the dimension's position before appending, so each dimension can hold at
     * most one axis; a second axis on the same dimension throws with that dimension's name.
     */
    fun add(axis: Axis) {
        /*相同维度只能算一次*/
        val dimIndex = axis.dimension.position;
        if (dimensionHasAxis[dimIndex]) {
            throw Res.getRuntimeException(
                Res.MultiDimensionAggComputingUnitException_3, axis.dimension.name);
        }
        dimensionHasAxis[dimIndex] = true;

        _axes.add(axis);
    }

    /**
     * Meant to run after all axes are added: it rejects a unit with no axes, then lets each axis
     * validate itself.
     */
    fun check() {
        if (_axes.isEmpty()){
            throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_4);
        }

        for (axis in _axes) {
            axis.check();
        }
    }

    /**
     * Each read builds a new iterator. For each axis in the order it was added, the iterator
     * yields the dimension with its units' factor members followed by its fixed members.
     */
    val factors: Iterator<Pair<Dimension, List<Member>>> get() =
        UnitIterator(axes)

    /**
     * Pairs each axis dimension with one target per unit, then its fixed members; for example,
     * units targeting T1 and T2 with fixed member F give [T1, T2, F].
     */
    val targets: Iterator<Pair<Dimension, List<Member>>> get() =
        axes.map { Pair(it.dimension, (it.units.map { it.target } + it.fixedMembers).toList()) }
            .iterator();

    constructor(cube: Cube) {
        // Sized by the dimension count because add indexes this array by Dimension.position.
        this.dimensionHasAxis = BooleanArray(cube.dimensions.count);
        this._filters = HashMap<Dimension, DimensionFilter>();
    }

    private val _axes: MutableList<Axis> = ArrayList<Axis>();

    private val dimensionHasAxis: BooleanArray;

    private val _filters: HashMap<Dimension, DimensionFilter>;

    private class UnitIterator : Iterator<Pair<Dimension, List<Member>>> {
        constructor(data: List<Axis>) {
            iterator = data.iterator();
        }

        override fun hasNext(): Boolean =
            iterator.hasNext();

        /**
         * Builds each member list only when next is called, so the list reflects the axis as it is
         * at that moment.
         */
        override fun next(): Pair<Dimension, List<Member>> {
            val axis = iterator.next();
            val members = ArrayList<Member>()
            // Factors are added in unit order; for example, units with factors [A, B] and [C]
            // yield A, B, C before the fixed members.
            axis.units.forEach {
                it.factors.forEach {
                    members.add(it.factor)
                };
            }
            // Fixed members follow every unit's factors once, as in targets.
            axis.fixedMembers.forEach { members.add(it) }
            return Pair(axis.dimension, members);
        }

        private val iterator: Iterator<Axis>;
    }

    companion object{
        /**
         * Returns either a checked unit ready for computing or an empty unit when the expression
         * contributes nothing; invalid axes and dimensions throw.
         */
        fun getMultiAggComputingUnit(
            cube: Cube,
            item: MultiDimensionAggExpression,
            cmdMainDim: Dimension?,
            outFilters: DimensionFilterCollection): MultiDimensionAggComputingUnit{
            if (item.axes.isEmpty()){
                throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_4);
            }

            val multiAggComputingUnit = MultiDimensionAggComputingUnit(cube);

            // Every outer filter goes into the new unit's filter map; if removing members leaves
            // any filter empty, a fresh empty unit is returned instead of the partly filled one.
            for (filter in outFilters) {
                if (cloneFilterWithoutDynamicMember(filter, multiAggComputingUnit)){
                    return MultiDimensionAggComputingUnit(cube);
                }
            }

            for (aggAxis in item.axes) {
                val axisMainDim = getAxisMainDimension(aggAxis, cube, cmdMainDim, outFilters);
                val members = axisMainDim.members
                val axis = Axis(axisMainDim);

                for (expressionItem in aggAxis.expressionItems) {
                    val unit = ExpressionUnit.create(
                        axisMainDim,
                        expressionItem);

                    if (unit != null){
                        axis.add(unit);
                    }
                }

                for (fixedMemberName in aggAxis.fixedMembers) {
                    val fixedMember = members[fixedMemberName];

                    // When dynamic calculation is on, non-stored members without an expression
                    // rule are left out of the axis.
                    if (dynamicCalcEnabled && fixedMember.storageType != MemberStorageTypes.Stored &&
                        !fixedMember.expressionRuleEnabled){
                        continue;
                    }
                    axis.add(fixedMember);
                }

                // With no expression units, the fixed members alone become a filter and the axis
                // is not added; an axis that has neither units nor fixed members yields an empty
                // unit.
                if (axis.units.isEmpty()) {
                    if (axis.fixedMembers.isNotEmpty()){
                        fixedMembersToFilter(multiAggComputingUnit, axisMainDim, axis);
                        continue;
                    }
                    return MultiDimensionAggComputingUnit(cube);
                }
                multiAggComputingUnit.add(axis)
            }

            // Skipped when every axis became a filter, because check rejects a unit with no axes.
            if(multiAggComputingUnit.axes.isNotEmpty()){
                multiAggComputingUnit.check()
            }

            return multiAggComputingUnit;
        }

        /**
         * 剔除过滤中未启用表达式规则的计算成员，其他成员保留
         * @return 剔除后过滤成员为空时返回 true
         */
        private fun cloneFilterWithoutDynamicMember(filter: DimensionFilter, multiAggComputingUnit: MultiDimensionAggComputingUnit): Boolean{
            // Picks the calculated members whose expression rule is off; for example, a filter {A
            // stored, B calculated without a rule} leaves only A in the cloned filter.
            val needDeletedMember = filter.members.filter {  it.storageType.isCalculated && !it.expressionRuleEnabled}

            if (needDeletedMember.isNotEmpty()){
                val newFilter = filter.cloneWithoutFrozen();
                newFilter.members.removeAll(needDeletedMember);

                if (newFilter.members.isEmpty()){
                    return true;
                }

                multiAggComputingUnit._filters[filter.dimension] = newFilter;
            }
            else{
                multiAggComputingUnit._filters[filter.dimension] = filter;
            }

            /*未添加表达式计算单元，不用检测重复添加*/
            return false;
        }

        /**
         * Throws if the dimension already has a filter, for example when two axes on one dimension
         * both have only fixed members.
         */
        private fun fixedMembersToFilter(multiAggComputingUnit: MultiDimensionAggComputingUnit, axisMainDim: Dimension, axis: Axis){
            val unitFilters = multiAggComputingUnit._filters;
            if (unitFilters.containsKey(axisMainDim)) {
                throw Res.getRuntimeException(Res.MultiDimensionAggComputingUnitException_3, axisMainDim.name)
            }
            val filter = DimensionFilter(axisMainDim);

            filter.members.addAll(axis.fixedMembers);
            unitFilters[axisMainDim] = filter;
        }

        private fun getAxisMainDimension(aggAxis: AggAxis,
                                         cube: Cube,
                                         cmdMainDim: Dimension?,
                                         outFilters: DimensionFilterCollection): Dimension{
            val mainDimensionName = aggAxis.mainDimensionName
            // A non-empty main dimension name on the axis takes priority; otherwise the command's
            // main dimension is used, and if there is none the call throws.
            val axisMainDim =
                if (mainDimensionName != null && mainDimensionName.isNotEmpty())
                    cube.dimensions[mainDimensionName]
                else
                    cmdMainDim ?: throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_1);

            // A dimension that an outer filter already restricts cannot be an axis; the error
            // message names the first expression item, or the fixed member list when there are no
            // items.
            if (outFilters.contains(axisMainDim)) {
                throw Res.getRuntimeException(
                    Res.CheckScopeAndExpress_1, (aggAxis.expressionItems.firstOrNull() ?: aggAxis.fixedMembers).toString(), axisMainDim.name);
            }

            if (aggAxis.expressionItems.isEmpty() && aggAxis.fixedMembers.isEmpty()){
                throw Res.getNotSupportedException(Res.AxisException_1);
            }

            return axisMainDim;
        }
    }
}
