/*
 * Builds the row-mapping iterators used for dynamically calculated aggregation, choosing one of
 * two strategies once, at construction. The direct path maps a row key straight through per-axis
 * tables. The general path wraps MultiDimensionAggMapper and filters the rows it yields. Each
 * createMapRowIteratorBuilder call returns a new builder, but a builder reuses one iterator
 * object, so it serves one row key at a time.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.DimensionAggDependencyMappingTable
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.LocalSafeArray
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MemberAggDependencyMappingRow
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

internal class DynamicCalcAggMapper(unit: MultiDimensionAggComputingUnit,
                                    private val cube: Cube,
                                    private val storedFilter: StoredFilter,
                                    private val filter: IDimensionKeysFilter,
                                    ruleMasker: AggShieldRuleMasker,
                                    private val isSimpleFilter: Boolean) {
    // When no rules or filters apply and every axis maps to a single target, a direct mapping is used
    private val proxy: () -> MultiDimensionAggMapper.IMapRowIteratorBuilder = run {
        if (isSimpleFilter && ruleMasker.isRuleScannerEmpty
                && storedFilter.isExpressionRuleEmpty
                && cube.validDataRules.validFilter === AlwaysTrueDimensionKeysFilter) {
            val tables = Array(unit.axes.size) {
                DimensionAggDependencyMappingTable(unit.axes[it], false)
            }

            // The tables are built only for this test: if any axis maps a member to several
            // targets, the general mapper below is used instead.
            if (tables.all { it.isAllMapToOneTarget }) {
                return@run { VerySimpleMapRowIteratorBuilder(tables) }
            }
        }

        // One core mapper is shared by every builder from this instance, while each builder gets
        // its own core builder and its own clone of the stored filter.
        val core = MultiDimensionAggMapper(unit, ruleMasker, true)
        return@run { MapRowIteratorBuilder(cube, storedFilter.clone(), filter, core.createMapRowIteratorBuilder(), isSimpleFilter) }
    }

    fun createMapRowIteratorBuilder(): MultiDimensionAggMapper.IMapRowIteratorBuilder = proxy()

    /**
     * First tests the input key, BuildSequence means the input key itself was just yielded, Core
     * streams core rows, and End stops iteration.
     */
    private enum class IteratorState {
        First,
        BuildSequence,
        Core,
        End
    }

    /**
     * Serves as both builder and iterator: createIterator rewinds this same object, so a new call
     * drops any iteration still in progress.
     */
    private class MapRowIteratorBuilder(cube: Cube,
                                        private val storedFilter: IDimensionKeysFilter,
                                        filter: IDimensionKeysFilter,
                                        private val coreBuilder: MultiDimensionAggMapper.IMapRowIteratorBuilder,
                                        isSimpleFilter: Boolean)
        : MultiDimensionAggMapper.IMapRowIteratorBuilder,
            MultiDimensionAggMapper.IMapRowIterator {

        private val validFilter = cube.validDataRules.validFilter
        private val mergeFilter = and(filter, validFilter)
        /**
         * Core rows skip the filter test only when the caller's flag is set and the cube has no
         * valid-data restriction.
         */
        private val isSimpleFilter = isSimpleFilter && validFilter === AlwaysTrueDimensionKeysFilter

        private var _currentItr: MultiDimensionAggMapper.IMapRowIterator = MultiDimensionAggMapper.EmptyMapRowIterator
        private var _state = IteratorState.First

        override fun next(): Boolean {
            return when (_state) {
                IteratorState.First -> firstNext()
                IteratorState.BuildSequence -> buildSequenceAndNext()
                IteratorState.Core -> coreNext()
                IteratorState.End -> false
            }
        }

        private var _currentRowKey = SimpleRowKey(cube)

        override fun createIterator(rowKey: SimpleRowKey): MultiDimensionAggMapper.IMapRowIterator {
            _currentRowKey = rowKey
            _state = IteratorState.First
            return this
        }

        /**
         * Only the first row yielded for a key that passes the merged filter (the input key
         * itself) reports as stored.
         */
        override val isStored: Boolean
            get() = _state == IteratorState.BuildSequence

        override val operator: AggOperators
            get() = _currentItr.operator

        /**
         * A key rejected by the stored filter yields nothing. A key passing the merged filter is
         * yielded itself first, then each accepted core row. Any other key goes straight to the
         * core rows.
         */
        private fun firstNext(): Boolean {
            if (!storedFilter.match(_currentRowKey)) {
                _state = IteratorState.End
                return false
            }

            if (mergeFilter.match(_currentRowKey)) {
                _state = IteratorState.BuildSequence
                return true
            }

            return buildSequenceAndNext()
        }

        private fun buildSequenceAndNext(): Boolean {
            _currentItr = coreBuilder.createIterator(_currentRowKey)
            _state = IteratorState.Core
            return coreNext()
        }

        /**
         * Skips core rows that fail the merged filter, which is always tested on the row key
         * object the core iterator was created with.
         */
        private fun coreNext(): Boolean {
            while (true) {
                if (!_currentItr.next()) {
                    _state = IteratorState.End
                    return false
                }

                if (isSimpleFilter || mergeFilter.match(_currentRowKey))
                    return true
            }
        }
    }

    private class VerySimpleMapRowIteratorBuilder(private val mappingTables: Array<DimensionAggDependencyMappingTable>)
        : MultiDimensionAggMapper.IMapRowIteratorBuilder {
        /**
         * These two objects are reused on every call, so a returned iterator stays valid only
         * until the next createIterator.
         */
        private val _oneSeqItr = MultiDimensionAggMapper.OneMapRowIterator()
        private val mappingRows = LocalSafeArray(emptyArray<MemberAggDependencyMappingRow>(), MemberAggDependencyMappingRow.empty)

        override fun createIterator(rowKey: SimpleRowKey): MultiDimensionAggMapper.IMapRowIterator {
            val cellKeyArray = rowKey.array
            var isStored = true
            var operator = AggOperators.PLUS
            mappingTables.forEach {
                it.mappingRows(rowKey, mappingRows)
                val items = mappingRows.items
                val size = mappingRows.size
                // If any axis has no mapping row, no row is yielded, but transforms already
                // applied for earlier axes stay in the key array.
                if (size <= 0)
                    return MultiDimensionAggMapper.EmptyMapRowIterator

                // Only the first mapping row is used: it rewrites the key array in place. The
                // stored flag is ANDed and the operator is XORed across axes, starting from true
                // and PLUS.
                items[0].transform(cellKeyArray)
                isStored = isStored && items[0].isStored
                operator = operator.xor(items[0].operator)
            }

            return _oneSeqItr.reset(operator, isStored)
        }
    }

}
