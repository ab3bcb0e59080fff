/*
 * Runs one multi-dimension aggregation unit by reading source cells of the main measure through a
 * dynamic-calc query session and mapping each source row key to target keys. Each mapped value is
 * added into a temp cube for the measure. The query is restricted to the unit's factor members and
 * filters, and the session is built in the constructor and closed in closeCore. executeJobCore
 * reads rows in batches and signs each value by the mapped operator. It keeps only non-default
 * values whose target key passes both the valid-data filter and the aggregation shield's stored
 * filter, and it adds the number of mapped factors to the shared context.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.Res

/**
 * 业务规则多维聚集计算任务
 *
 */

open class AggMultiDimensionComputingTask(protected val computingWorkspace: ComputingWorkspace, protected val cubeWorkspace: CubeWorkspace,
                                          protected val unit: MultiDimensionAggComputingUnit, protected val mainMeasure: Measure) : ComputingTask() {
    protected val cube: Cube = this.cubeWorkspace.metadata
    protected val mapper: MultiDimensionAggMapper
    private val _querySession: IQuerySession
    private val validFilter: IDimensionKeysFilter
    private val storeFilter: StoredFilter

    /**
     * The getter builds a new combined filter on each access from a clone of the stored filter, so
     * executeJobCore reads it once and keeps it.
     */
    protected val targetStoreFilter: IDimensionKeysFilter
        get() = and(validFilter, storeFilter.clone())

    init {
        val query = createQuery()
        _querySession = DynamicCalcQuerySessionBuilder.createQuerySession(this.computingWorkspace.cubeWorkspace, this.computingWorkspace.resourcePool, query, true, true)
        val aggRuleBuilder = AggShieldRuleFilterBuilder(cube)
        // The scan must run before aggShieldRuleMasker and storedFilter are read below.
        aggRuleBuilder.scanForMultiDimensionAgg(unit)
        mapper = MultiDimensionAggMapper(unit, aggRuleBuilder.aggShieldRuleMasker, true)
        storeFilter = aggRuleBuilder.storedFilter
        validFilter = cube.validDataRules.validFilter
    }

    private fun createQuery(): Query {
        val builder = QueryBuilder(cube)
        // Each factor key becomes a filter over its listed members, so only cells the unit can map
        // are read.
        for ((key, value) in unit.factors) {
            builder.addFilter(key, *value.toTypedArray())
        }
        builder.addFilter(unit.filters.values)
        // All dimensions are selected so every row yields a full row key for the mapper.
        builder.query.dimensions.addAll(cube.dimensions)
        builder.query.measures.add(mainMeasure)
        return builder.query
    }

    protected fun createSource(): Pair<IQueryReader, IReferenceIterator<Map.Entry<SimpleRowKey, Any?>>> {
        val queryReader = _querySession.createReader()
        val reader = RowKeyReader(cube, queryReader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray())
        // The cast throws if the main measure's field is not a measure select field.
        val measureField = queryReader.selectFields[mainMeasure.name] as IMeasureSelectField
        // 每批最多缓存64行，读出行键和主度量值
        val iterator = BatchResourceIterator(queryReader, Array(64) { MutableKeyValueEntry(SimpleRowKey(cube), null) }) { _, entry, _ ->
            reader.read(entry.key)
            entry.value = measureField.value
        }
        return Pair(queryReader, iterator)
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            val tempCube = res.getTempCube(mainMeasure)
            val pair = createSource()
            // use closes the reader even when mapping or storing throws.
            pair.first.use {
                val seqBuilder = mapper.createMapRowIteratorBuilder()
                val strategy = AggAddOrUpdateStrategy()
                // A single result object is reused for every write; only its measure value changes
                // per row.
                val result = ComputingResult(null, -2L)
                val continueToken = CancellableToken.continueToken
                val targetFilter = targetStoreFilter
                var factorCount = 0L
                // The loop ends when the source is exhausted or the cancellation token stops it,
                // and a stop is checked only between source rows.
                while (pair.second.next() && continueToken.canContinue()) {
                    val current = pair.second.current
                    seqBuilder.createIterator(current.key).let {
                        while (it.next()) {
                            factorCount++
                            val measureValue = when (it.operator) {
                                // SUBTRACT stores the negated value and PLUS stores the value
                                // passed through plus; any other operator aborts the task.
                                AggOperators.SUBTRACT -> DragonEngine.negate(current.value)
                                AggOperators.PLUS -> DragonEngine.plus(current.value)
                                else -> throw NotSupportedException("not support " + it.operator)
                            }
                            // The iterator rewrote current.key in place to the mapped target.
                            val targetKey = current.key
                            // Default values are skipped, so they never create or touch a target
                            // cell.
                            if (!DragonEngine.isDefaultValue(measureValue) && targetFilter.match(targetKey)) {
                                result.measureValue = measureValue
                                tempCube.addOrUpdate(targetKey, result, strategy)
                            }
                        }
                    }
                }
                // The count is added once after reading, so a failed run adds nothing.
                ctx.factorCount.addAndGet(factorCount)
            }
        } catch (ex: Exception) {
            // Any failure is rethrown wrapped with the unit and the original message.
            throw Res.getRuntimeException(Res.ComputingTaskException_1, ex, unit, ex.message)
        }
    }

    /**
     * This closes the session opened in the constructor.
     */
    override fun closeCore() {
        _querySession.close()
    }
}
