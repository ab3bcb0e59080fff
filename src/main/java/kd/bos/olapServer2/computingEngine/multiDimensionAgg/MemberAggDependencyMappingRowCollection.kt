/*
 * Keeps mapping rows in the order they were added. Each piecewise row is also recorded, with its
 * row index, in a group per PiecewiseExpressionUnit. mappingRows then loads every row into the
 * result and passes the result to each group's match.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.PiecewisePair
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit

internal class MemberAggDependencyMappingRowCollection {
    private var rows: Array<MemberAggDependencyMappingRow> = emptyArray()

    val mappingRow: Array<MemberAggDependencyMappingRow>
        get() = rows

    private var piecewiseGroups: HashMap<PiecewiseExpressionUnit, PiecewiseExpressionMappingRowGroup>? = null

    fun add(row: MemberAggDependencyMappingRow) {
        // += makes a new array, so an array handed out earlier through reset never sees later
        // additions.
        rows += row
    }

    fun add(unit: PiecewiseExpressionUnit, pair: PiecewisePair, factor: AggFactor) {
        // The map is created only when needed; null means there are no piecewise rows, and
        // mappingRows then skips matching.
        val groups = piecewiseGroups ?: HashMap<PiecewiseExpressionUnit, PiecewiseExpressionMappingRowGroup>().also { piecewiseGroups = it }

        val group = groups.getOrPut(unit) {
            PiecewiseExpressionMappingRowGroup(unit)
        }

        // The index is taken before add, so it is the new row's position in rows.
        val rowIndex = rows.size
        val row = MemberAggDependencyMappingRow(unit.target.position, unit.target.dimension.position, factor.operator, false)
        add(row)
        group.add(pair, rowIndex)
    }

    fun mappingRows(factor: IDimensionKeys, result: LocalSafeArray<MemberAggDependencyMappingRow>) {
        // The result starts out sharing rows; LocalSafeArray copies the items before marking any
        // middle slot, so removeAt never changes this collection.
        result.reset(rows)
        piecewiseGroups?.values?.forEach {
            it.match(factor, result)
        }
    }
}
