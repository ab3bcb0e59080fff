/*
 * Collects the cells of a multi-dimension aggregation unit that already exist in the cube.
 * Construction builds a query over all dimensions, limited to the unit's targets and filters, and
 * builds a stored filter from the shield rules; it then opens a query session. Each run reads the
 * matching rows, skips those the stored filter matches and records the rest in the main measure's
 * temp cube. closeCore ends the session.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.MutableKeyIndexEntry
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

internal class ExistTargetMultiDimensionComputingTask(
        cubeWorkspace: CubeWorkspace,
        private val unit: MultiDimensionAggComputingUnit,
        private val mainMeasure: Measure)
    : ComputingTask() {
    private val cube = cubeWorkspace.metadata

    /**
     * 创建查询。
     */
    private fun createQuery(): Query {
        val q = QueryBuilder(cube)

        // 添加所有目标成员的过滤。
        for (target in unit.targets) {
            // Each target pair becomes one filter: its first part is restricted to the members
            // listed in its second part.
            q.addFilter(target.first, *target.second.toTypedArray())
        }
        unit.filters.apply { q.addFilter(values) }

        // All dimensions are selected so RowKeyReader can build a full key for each row. The row
        // index field lets each row refer back to its position in the main cube.
        q.query.dimensions.addAll(cube.dimensions)
        q.query.includeRowIndexField = true
        return q.query
    }

    private fun createSource(): Pair<IQueryReader, IReferenceIterator<MutableKeyIndexEntry<SimpleRowKey>>> {
        val reader = _querySession.createReader()
        val rowKeyReader = RowKeyReader(cube, reader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray())
        // This field is present because createQuery sets includeRowIndexField.
        val rowIndexField = reader.selectFields[IRowIndexSelectField.Name] as IRowIndexSelectField
        // 每批读取时，把当前行的维度键和行号填入缓冲项
        val source = BatchResourceIterator(reader, Array(64) { MutableKeyIndexEntry(SimpleRowKey(cube), -1L) }) { _, entry, _ ->
            rowKeyReader.read(entry.key)
            entry.value = rowIndexField.rowIndex
        }
        return Pair(reader, source)
    }

    private val _storedFilter: StoredFilter
    private val _querySession: IQuerySession

    /**
     * The query must exist before the session is opened, because the session takes it. The stored
     * filter is built once here and cloned for each run.
     */
    init {
        val query = createQuery()
        val filterBuilder = AggShieldRuleFilterBuilder(cube)
        filterBuilder.scanForMultiDimensionAggOld(unit)
        _storedFilter = filterBuilder.storedFilter
        _querySession = cubeWorkspace.createQuerySession(query, true)
    }

    override fun closeCore() {
        _querySession.close()
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val (reader, source) = createSource()

        // Each run matches rows against its own clone of the filter built in init.
        var storedFilter = _storedFilter.clone()
        reader.use {
            val targetCube = res.getTempCube(mainMeasure)
            // One result object is reused for every row; only targetKeyIndexAtMainCube changes,
            // and it is set from the row's index.
            val valueToAdd = ComputingResult(null)
            val continueToken = CancellableToken.continueToken

            // The loop stops early once the cancel token no longer allows continuing; reader.use
            // closes the reader in either case.
            while (source.next() && continueToken.canContinue()) {
                val entry = source.current

                // Rows that the shield filter matches are left out of the temp cube.
                if (storedFilter.match(entry.key))
                    continue

                valueToAdd.targetKeyIndexAtMainCube = entry.value
                targetCube.addOrUpdate(entry.key, valueToAdd)
            }
        }
    }

    override val name: String
        get() {
            // Appends the unit's string form to the base task name.
            return "${super.name}[${unit}]"
        }
}
