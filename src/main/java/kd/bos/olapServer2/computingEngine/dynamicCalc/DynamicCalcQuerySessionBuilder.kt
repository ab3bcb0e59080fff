/*
 * Serves queries that touch dynamic-calc members by computing those members at read time.
 * createQuerySession expands the query's filter; if no dynamic-calc member is reached, it hands
 * the query to the workspace unchanged. Otherwise, on createReader, the session reads every stored
 * cell the expanded filter allows across all dimensions. Each cell is mapped through
 * DynamicCalcAggMapper onto its target keys, and the values are summed per target in a map keyed
 * by the expanded filter's comparer. AggregatedReader then replays that map, so all aggregation
 * happens eagerly when the reader is created.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer.TargetKey
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.QueryReaderBase
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * Opens query sessions that compute dynamic-calc members on read: the stored cells the expanded
 * filter selects are mapped onto the dynamic targets with their signs and summed per target key.
 * A query that reaches no dynamic-calc member reads the cube directly.
 */
object DynamicCalcQuerySessionBuilder {
    fun createQuerySession(cubeWorkspace: CubeWorkspace, resourcePool: ByteBufferResourcePool, query: Query,
                           isParallel: Boolean, includeDynamicMemberWhenNullFilter: Boolean): IQuerySession {
        val expanded = ExpandedDimensionFilter(query.cube, query.filter, includeDynamicMemberWhenNullFilter)
        if (!expanded.containDynamicCalc) return cubeWorkspace.createQuerySession(query, isParallel)
        return DynamicCalcQuerySession(cubeWorkspace, query, expanded, isParallel)
    }

    private class DynamicCalcQuerySession(
        private val cubeWorkspace: CubeWorkspace,
        private val query: Query,
        private val expanded: ExpandedDimensionFilter,
        private val isParallel: Boolean
    ) : IQuerySession {

        override fun createReader(): IQueryReader = AggregatedReader(query, aggregate())

        /**
         * Each call re-reads storage, so every reader created from one session repeats the whole
         * aggregation.
         */
        private fun aggregate(): Map<TargetKey, Array<Any?>> {
            val cube = query.cube
            val source = Query(cube)
            // All dimensions are selected so that each source row carries a full key for the
            // mapper to rewrite.
            source.dimensions.addAll(cube.dimensions)
            source.measures.addAll(query.measures)
            source.filter = expanded.expandedFilter
            val builder = AggShieldRuleFilterBuilder(cube)
            builder.scanForDynamicCalc()
            val queryFilter = query.filter
            // The original query filter is adapted to IDimensionKeysFilter before going to the
            // mapper; with no query filter, AlwaysTrue is passed.
            val keyFilter = if (queryFilter == null) AlwaysTrueDimensionKeysFilter else object : IDimensionKeysFilter {
                override fun match(key: IDimensionKeys): Boolean = queryFilter.match(key)
            }
            val mapper = DynamicCalcAggMapper(expanded.dynamicCalcUnit, cube, builder.storedFilter, keyFilter,
                builder.aggShieldRuleMasker, false).createMapRowIteratorBuilder()

            val comparer = expanded.equalityComparer
            val rows = LinkedHashMap<TargetKey, Array<Any?>>()
            cubeWorkspace.createQuerySession(source, isParallel).use { session ->
                session.createReader().use { reader ->
                    val keyReader = RowKeyReader(cube, reader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray())
                    val measureFields = reader.selectFields.filterIsInstance<IMeasureSelectField>()
                    val rowKey = SimpleRowKey(cube)
                    while (reader.next()) {
                        keyReader.read(rowKey)
                        // The measure values are read once per source row and added to every
                        // target that row maps to.
                        val values = measureFields.map { it.value }
                        // The mapper rewrites rowKey in place into each target key.
                        val targets = mapper.createIterator(rowKey)
                        while (targets.next()) {
                            // Only a non-stored mapping with SUBTRACT flips the sign. For example,
                            // a row value of 5 adds -5 to a dynamic target under SUBTRACT, but
                            // adds +5 to a stored target.
                            val negate = !targets.isStored && targets.operator == AggOperators.SUBTRACT
                            // The key must be cloned because the mapper and the next row both
                            // rewrite rowKey in place.
                            val sums = rows.getOrPut(TargetKey(rowKey.clone(), comparer)) { arrayOfNulls(values.size) }
                            for (i in values.indices) {
                                // Each slot starts as null and accumulates through
                                // DragonEngine.add.
                                sums[i] = DragonEngine.add(sums[i], if (negate) DragonEngine.negate(values[i]) else DragonEngine.plus(values[i]))
                            }
                        }
                    }
                }
            }
            // Targets keep the order in which they were first seen, and that is the order
            // AggregatedReader returns rows.
            return rows
        }

        /**
         * Nothing is held here: aggregate closes its source session and reader itself.
         */
        override fun close() {
        }
    }

    /** Serves the summed rows with the fields of the original query. */
    private class AggregatedReader(query: Query, rows: Map<TargetKey, Array<Any?>>) : QueryReaderBase(query) {
        private val iterator = rows.entries.iterator()
        private var values: Array<Any?> = emptyArray()
        /**
         * Maps each requested measure to its slot in the summed arrays, which follow the order of
         * query.measures.
         */
        private val measureIndexes = HashMap<Measure, Int>().also { m -> query.measures.forEachIndexed { i, it -> m[it] = i } }

        override fun moveNext(): Boolean {
            if (!iterator.hasNext()) return false
            val entry = iterator.next()
            // Copies the target key into key, the current-key array inherited from
            // QueryReaderBase.
            entry.key.key.array.copyInto(key)
            values = entry.value
            return true
        }

        /**
         * Asking for a measure that is not in the query throws at the !! assertion.
         */
        override fun getMeasureValue(measure: Measure): Any? = values[measureIndexes[measure]!!]
    }
}
