/*
 * For one piecewise expression unit, records which mapping-row indices each PiecewisePair
 * contributed and prunes a candidate row list in place. From that list it keeps only the rows of
 * the pair that applies to a given factor. add builds the entries in priority order. match takes
 * the first pair whose scope is null or accepts the factor, removes every other pair's rows from
 * the result, and also drops the chosen pair's rows when a higher-priority pair in
 * unit.expressions that has no entries here accepts the factor.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.PiecewisePair
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit

internal class PiecewiseExpressionMappingRowGroup(private val unit: PiecewiseExpressionUnit) {

    /**
     * 这里使用了动态创建, 每次add都会重新创建数组.
     */
    private var items = emptyArray<PiecewisePairToRowIndex>()

    fun add(piecewisePair: PiecewisePair, rowIndex: Int) {
        // Pairs come highest priority first, as PiecewiseExpressionUnit.expressions orders them, so
        // the first scope that matches in match() is the one applied. A pair repeats once per factor.
        require(items.isEmpty() || piecewisePair === items.last().pair || piecewisePair.priority < items.last().pair.priority)
        items += PiecewisePairToRowIndex(piecewisePair, rowIndex)
    }

    fun match(factor: IDimensionKeys, result: LocalSafeArray<MemberAggDependencyMappingRow>) {

        // 按priority递减排列的. 所以第一条满足的规则将被执行.

        var matchPair: PiecewisePair? = null
        // Repeats of one pair are adjacent because add only lets the last pair repeat, so
        // comparing with the previous pair tests each pair once.
        var prePair: PiecewisePair? = null
        for (item in items) {
            val pair = item.pair
            if (pair !== prePair) { // 相同的PiecewisePair会重复放到结果中. 这里只测试唯一的PiecewisePair
                prePair = pair
                val range = pair.scope
                // A null scope accepts any factor.
                if (range == null || range.test(factor)) {
                    matchPair = pair
                    break
                }
            }
        }

        // Set to the row index of the matched pair's last entry, which is the first one met
        // walking backwards. Together with the count, it later drops the pair's rows as the run
        // ending there.
        var matchPairEndIndex = -1
        var matchPairCount = 0

        // 只保留第一个优先级的元素. 但是相同的优先级还是有多个映射. 这里原地修改. 这里后面移除的元素会先移动. 然后再移动前面多个元素进行填充. 所以这里从后向前循环.
        for (j in items.indices.reversed()) {
            val item = items[j]
            if (item.pair === matchPair) {
                if (matchPairEndIndex == -1) matchPairEndIndex = item.mappingRowIndex
                matchPairCount++
            } else {
                // If nothing matched, matchPair is null and every entry's row is removed.
                result.removeAt(item.mappingRowIndex)
            }
        }

        // Example: unit.expressions is X, A, B and this group holds A and B; the factor fails A
        // and passes B and X. B is matched here, but X comes first below, so B's rows are removed
        // and the group leaves nothing.
        if (matchPair != null) {
            for (pair in unit.expressions) {
                if (pair === matchPair) return
                val scope = pair.scope
                if (scope == null || scope.test(factor)) {
                    for (j in 0 until matchPairCount) {
                        result.removeAt(matchPairEndIndex - j)
                    }
                    return
                }
            }
        }
    }

    /**
     * Links a pair to one row index in the result; a pair with several factors has one entry per
     * factor.
     */
    private class PiecewisePairToRowIndex(val pair: PiecewisePair, val mappingRowIndex: Int)
}
