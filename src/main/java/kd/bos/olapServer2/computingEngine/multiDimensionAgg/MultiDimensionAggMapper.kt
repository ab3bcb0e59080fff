/*
 * Maps each target cell key to the source rows it aggregates from, with one
 * DimensionAggDependencyMappingTable per axis of the computing unit. createMapRowIteratorBuilder
 * picks one of two builders. The simple builder handles keys whose dimensions each have one target
 * and no rules. The general builder steps through every dimension and applies the shield mask. A
 * builder yields EmptyMapRowIterator, a reused OneMapRowIterator, or its own stepping iterator, so
 * the result of one createIterator call is only valid until the next call on that builder.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer2.storages.SimpleRowKey

class MultiDimensionAggMapper @JvmOverloads constructor(unit: MultiDimensionAggComputingUnit, private val ruleMasker: AggShieldRuleMasker, isDynamicCalc: Boolean = false) {

    /**
     * One table per axis, in the same order as unit.axes; whichever builder is chosen holds this
     * same array.
     */
    private val _mappingTables = Array(unit.axes.size) { DimensionAggDependencyMappingTable(unit.axes[it], isDynamicCalc) }

    /**
     * 创建map结果目标cell的迭代器
     * 每一种情况都可以返回一个只读迭代器对象. 为了避免多线程分配对象带来的GC压力. 所以这里允许返回的对象是可变的或者全局唯一静态对象.
     * 调用者需要尽快拿走需要的数据. 而且不允许多线程共享迭代器
     */
    fun createMapRowIteratorBuilder(): IMapRowIteratorBuilder {
        // 只有没有屏蔽规则、每个维度都只映射到一个目标且没有表达式规则时才使用简单构建器, 其余情况总是返回MapRowIteratorBuilder.

        if (ruleMasker.isRuleScannerEmpty && _mappingTables.all { it.isAllMapToOneTarget } && _mappingTables.all { it.notAnyExpressionRule })
            // The simple builder reads only the first mapping row of each table and never consults
            // the shield masker, so it is only correct under all three conditions above.
            return SimpleMapRowIteratorBuilder(_mappingTables)

        return MapRowIteratorBuilder(ruleMasker.clone(), _mappingTables)
    }

    @Suppress("MemberVisibilityCanPrivate")
    interface IMapRowIterator : IIterator {
        val operator: AggOperators
        val isStored: Boolean
    }

    interface IMapRowIteratorBuilder {
        fun createIterator(rowKey: SimpleRowKey): IMapRowIterator
    }

    private class MapRowIteratorBuilder(
            private val ruleMasker: AggShieldRuleMasker,
            mappingTables: Array<DimensionAggDependencyMappingTable>) : IMapRowIteratorBuilder {

        /**
         * Returned to the caller as is when more than one row results, so each createIterator call
         * resets the iterator handed out by the previous one.
         */
        private val _seqItr: AggTargetRowIterator
        private val _oneSeqItr = OneMapRowIterator()

        init {
            // 每个维度的映射表对应一个步进器
            _seqItr = AggTargetRowIterator(Array(mappingTables.size) { AggTargetRowStep(mappingTables[it]) })
        }

        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            val targetKeyArray = rowKey.array
            val aggRule = ruleMasker.getAggMask(rowKey)

            // A step that cannot reset to this key, or whose dimension is clear in the agg mask
            // while the step shields aggregation, makes the whole cell yield no rows.
            for (step in _seqItr.steps) {
                if (!step.reset(targetKeyArray))
                    return EmptyMapRowIterator
                if (!aggRule.get(step.dimensionPosition) && step.shieldAgg())
                    return EmptyMapRowIterator
            }

            val isStored = _seqItr.isStored
            _seqItr.reset(targetKeyArray, !isStored)
            // A single row is consumed here with next() and wrapped in the reused one-row
            // iterator, so callers always see a fresh iterator positioned before that row.
            return if (_seqItr.onlyOneRow)
                if (_seqItr.next())
                    _oneSeqItr.reset(_seqItr.operator, isStored)
                else
                    EmptyMapRowIterator
            else
                _seqItr
        }
    }

    private class SimpleMapRowIteratorBuilder(private val mappingTables: Array<DimensionAggDependencyMappingTable>) : IMapRowIteratorBuilder {

        private val _oneSeqItr = OneMapRowIterator()
        private val mappingRows = LocalSafeArray(emptyArray<MemberAggDependencyMappingRow>(), MemberAggDependencyMappingRow.empty)

        /**
         * Each table writes its mapping rows for the key into the reused mappingRows buffer, and
         * only the first one is kept. That row transforms the key array in place. Its stored flag
         * is AND-ed into the result, and its operator is xor-ed into a value that starts at PLUS.
         */
        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            val cellKeyArray = rowKey.array

            var isStored = true
            var operator = AggOperators.PLUS
            for (table in mappingTables) {
                table.mappingRows(rowKey, mappingRows)
                val items = mappingRows.items
                val size = mappingRows.size
                // Any dimension with no mapping row means the cell has no source, so the whole
                // result is empty.
                if (size > 0) {
                    items[0].transform(cellKeyArray)
                    isStored = isStored && items[0].isStored
                    operator = operator.xor(items[0].operator)
                }
                else
                    return EmptyMapRowIterator
            }

            // When every first row is stored, there is nothing to compute; otherwise one unstored
            // row is returned with the combined operator.
            return if (isStored)
                EmptyMapRowIterator
            else
                _oneSeqItr.reset(operator, false)
        }
    }

    /**
     * Yields nothing; operator and isStored throw, so they may only be read after next() has
     * returned true.
     */
    object EmptyMapRowIterator : IMapRowIterator {
        override fun next(): Boolean {
            return false
        }

        override val operator: AggOperators get() = throw NotSupportedException()
        override val isStored: Boolean get() = throw NotSupportedException()
    }

    /**
     * Reset arms it for exactly one row: next() then returns true once and false afterwards until
     * the next reset.
     */
    class OneMapRowIterator : IMapRowIterator {

        private var _operator: AggOperators = AggOperators.PLUS
        private var _isStored: Boolean = false
        private var _hasValue: Boolean = false

        override val operator: AggOperators get() = _operator
        override val isStored: Boolean get() = _isStored

        override fun next(): Boolean {
            val r = _hasValue
            _hasValue = false
            return r
        }

        fun reset(opt: AggOperators, isStored: Boolean): IMapRowIterator {
            _hasValue = true
            _operator = opt
            _isStored = isStored
            return this
        }
    }
}
