/*
 * Queries the cube for every row that matches the unit's target members and filters, turns each
 * row into a full dimension key plus its row index, and writes it to the shared aggregation result
 * list unless the stored-member filter matches that key. Construction builds the query, derives
 * the stored filter from the unit and opens a query session on that query. executeJobCore opens a
 * reader from the session, streams the mapped rows through the filter and flushes the writer.
 * closeCore closes the session.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.MapIterator
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.tempStorages.AggResult

class ExistTargetMultiDimensionComputingTaskV2(
    private val computingWorkspace: ComputingWorkspace,
    cubeWorkspace: CubeWorkspace,
    private val unit: MultiDimensionAggComputingUnit
) : ComputingTask() {
    private val cube: Cube = cubeWorkspace.metadata

    private val _querySession: IQuerySession
    private val _storedFilter: StoredFilter

    init {
        // The query is built first because the session opened at the end of init needs it.
        val query = createQuery()

        val builder = AggShieldRuleFilterBuilder(cube)
        // The builder's storedFilter is read only after this scan has filled it from the unit.
        builder.scanForMultiDimensionAggOld(unit)
        _storedFilter = builder.storedFilter

        _querySession = cubeWorkspace.createQuerySession(query, true)
    }

    private fun createQuery(): Query {
        val builder = QueryBuilder(cube)
        for(pair in unit.targets){
            // Each target pair filters dimension pair.first to all of its listed members, passed
            // as varargs.
            builder.addFilter(pair.first, *pair.second.toTypedArray())
        }
        builder.addFilter(unit.filters.values)
        // Every cube dimension is selected and the row index field is added, so each row gives a
        // complete key and the row index comes last, as createSource expects.
        builder.query.dimensions.addAll(cube.dimensions)
        builder.query.includeRowIndexField = true

        return builder.query
    }

    private fun createSource(): Pair<IQueryReader, IReferenceIterator<AggResult>> {
        val queryReader = _querySession.createReader()

        // the last select field is the row index, all others are dimensions
        val reader = RowKeyReader(cube, Array(queryReader.selectFields.count - 1) {queryReader.selectFields[it] as IDimensionSelectField})
        val dimensionCount = cube.dimensions.count
        val rowIndexField = queryReader.selectFields[IRowIndexSelectField.Name] as IRowIndexSelectField
        // Each row gets a new key array, so the AggResults never share a key.
        return queryReader to MapIterator(queryReader) {
            val key = IntArray(dimensionCount)
            reader.read(key)
            AggResult(key, cube, rowIndexField.rowIndex)
        }
    }

    protected override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val tempCubeWriter = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()

        val (queryReader, source) = createSource()

        // Each execution filters with its own clone rather than with the field.
        val isStoredFilter = _storedFilter.clone()

        var continueToken = CancellableToken.continueToken
        queryReader.use {
            // If cancellation is seen after next() has moved on, that row is not written.
            while (source.next() && continueToken.canContinue()) {
                val currentRow = source.current
                // rows whose key is already stored are skipped
                if (!isStoredFilter.match(currentRow.key)) {
                    tempCubeWriter.add(currentRow)
                }
            }
            // The flush runs inside use, before the reader closes, and also runs after a cancelled
            // loop with the rows added so far.
            tempCubeWriter.flush()
        }
    }

    override fun closeCore() {
        _querySession.close()
    }

    override val name: String
        get() = "${super.name}[$unit]"
}
