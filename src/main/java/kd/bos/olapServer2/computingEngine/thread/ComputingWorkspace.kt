/*
 * Executes one computing level and stages its results before they are written. compute first
 * builds an equality comparer from the level's filters and units and stores it on the context, so
 * every later key comparison uses it. It then evaluates the plain units into a temp cube and
 * queues two tasks per multi-dimension unit, running all of them in order on one resource
 * container. copyTempCubeDataToMainCube is a separate step: it folds the shared AggResults into
 * that temp cube and writes it through one writer in the given transaction. close then closes the
 * queued tasks.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.io.Closeable

import kd.bos.olapServer2.computingEngine.ComputingLevel
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.MemberRangeAnalyzer
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggAddOrUpdateStrategy
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTaskV2
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTaskV2
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.LinkedCubeWorkspaceCollection
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.StaticMeasureValueCollection
import kd.bos.olapServer2.storages.tempStorages.AggResult
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * Runs the units of a computing level into temp cubes, then writes the results into the main cube:
 * multi-dimension units through their ExistTarget and Agg tasks, the other units by evaluating
 * them on the cells read before the command.
 */
class ComputingWorkspace(
    private val ctx: ComputingContext,
    private val linkedCubes: LinkedCubeWorkspaceCollection,
    private val level: ComputingLevel,
    tempPool: ByteBufferResourcePool,
    private val transaction: WriteTransaction?
) : Closeable {
    val cubeWorkspace: CubeWorkspace
        get() = ctx.cubeWorkspace

    val resourcePool: ByteBufferResourcePool = tempPool

    val sharedResourceContainer = SharedResourceContainer()

    private val container = ComputingResourceContainer(ctx)
    /**
     * Tasks are kept after compute so that close can release them.
     */
    private val tasks = ArrayList<ComputingTask>()

    fun compute() {
        val analyzer = MemberRangeAnalyzer(ctx.cube)
        analyzer.scanFilters(level.filter)
        analyzer.scanUnits(level)
        analyzer.scanMultiAggUnits(level.multiAggUnits)
        val comparer = analyzer.createEqualityComparer()
        // Both comparers must be set before any temp cube exists, because getTempCube captures the
        // comparer when it creates a cube.
        ctx.expressionTargetKeyComparer = comparer
        ctx.multiDimensionAggTargetKeyComparer = comparer

        computeUnits()
        for (unit in level.multiAggUnits) {
            // The existing targets are reset first, then the aggregates are summed over them.
            tasks.add(ExistTargetMultiDimensionComputingTaskV2(this, cubeWorkspace, unit))
            tasks.add(AggMultiDimensionComputingTaskV2(this, cubeWorkspace, unit, ctx.mainMeasure))
        }
        // The tasks run one after another on the single container, so they all share its temp
        // cubes.
        for (task in tasks) task.executeJob(container, ctx)
    }

    /**
     * Evaluates each agg and expression unit at every target key reached from a cell that one of
     * its factors reads.
     */
    private fun computeUnits() {
        // A level with no plain units reads no cells.
        if (level.count == 0) return
        val cube = ctx.cube
        val builder = QueryBuilder(cube)
        builder.addFilter(level.filter)
        builder.query.dimensions.addAll(cube.dimensions)
        builder.query.measures.add(ctx.mainMeasure)
        val cells = LinkedHashMap<List<Int>, Any?>()
        // Reading through the dynamic-calc session means cells of dynamic-calc members reached by
        // the expanded filter are computed and included alongside stored cells.
        DynamicCalcQuerySessionBuilder.createQuerySession(cubeWorkspace, resourcePool, builder.query, false, true).use { session ->
            session.createReader().use { reader ->
                val keyReader = RowKeyReader(cube, reader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray())
                val measureField = reader.selectFields[ctx.mainMeasure.name] as IMeasureSelectField
                while (reader.next()) {
                    // A fresh array is needed per row because its list view becomes the map key.
                    val key = IntArray(cube.dimensions.count)
                    keyReader.read(key)
                    // The cells hold the values from before this level ran, so results computed
                    // here never feed other units of the same level.
                    cells[key.asList()] = measureField.value
                }
            }
        }

        val tempCube = container.getTempCube(ctx.mainMeasure)
        val validFilter = cube.validDataRules.validFilter
        // One result object is reused, since TempCube.addOrUpdate stores a copy; -2 marks the
        // main-cube row as not yet known.
        val result = ComputingResult(null, -2L)
        var factorCount = 0L
        for (unit in level) {
            val targets = LinkedHashSet<List<Int>>()
            for (cell in cells.keys) {
                val key = cell.toIntArray()
                // For example, a factor setting dimension 0 to 4 matches cell [4,9], and a target
                // setting dimension 0 to 1 turns that into [1,9]. The set evaluates each target
                // once, however many cells lead to it.
                if (unit.factors.any { it.matches(key) }) {
                    unit.target.applyTo(key)
                    targets.add(key.asList())
                }
            }
            for (target in targets) {
                val key = SimpleRowKey(cube, target.toIntArray())
                // Targets rejected by the cube's valid-data filter are skipped.
                if (!validFilter.match(key)) continue
                val value = unit.evaluate(key.array) {
                    // Every factor read is counted, including reads of absent cells that yield
                    // null.
                    factorCount++
                    cells[it.asList()]
                }
                // A null result writes nothing for that key.
                if (value == null) continue
                result.measureValue = value
                // This overload replaces any existing entry rather than summing into it.
                tempCube.addOrUpdate(key, result)
            }
        }
        ctx.factorCount.addAndGet(factorCount)
    }

    /**
     * Merges the results per target key and writes the main measure: an update where the row
     * exists, an add or update otherwise.
     */
    fun copyTempCubeDataToMainCube() {
        val tempCube = container.getTempCube(ctx.mainMeasure)
        val strategy = AggAddOrUpdateStrategy()
        // Merging with the strategy sums several AggResults for one key, and it keeps the first
        // main-cube row index that is >= 0.
        sharedResourceContainer.aggResultList.forEach {
            tempCube.addOrUpdate(it.key, ComputingResult(it.measureValue, it.targetKeyIndexAtMainCube), strategy)
        }
        val values = StaticMeasureValueCollection(ctx.cube.measures.count)
        val position = ctx.mainMeasure.position
        cubeWorkspace.createWriter(null, transaction, InputRowWriterOption.default).use { writer ->
            tempCube.forEach { key, result ->
                values[position] = result.measureValue
                // A known row index (>= 0) is updated in place even when the value is null. With
                // -1 or -2, addOrUpdate4Calc is used, and only for non-null values.
                if (result.targetKeyIndexAtMainCube >= 0) writer.update4Calc(result.targetKeyIndexAtMainCube, values)
                else if (result.measureValue != null) writer.addOrUpdate4Calc(key, values)
            }
            // force is called once, after all rows are written and before the writer closes.
            writer.force()
        }
    }

    override fun close() {
        for (task in tasks) task.close()
        tasks.clear()
    }

    /**
     * Results that jobs share: V2 tasks add their AggResults here through per-job writers.
     */
    class SharedResourceContainer {
        val aggResultList = AggResultList()
    }

    class AggResultList {
        private val items = ArrayList<AggResult>()

        fun createWriter(): Writer = Writer()

        fun forEach(action: (AggResult) -> Unit) {
            // Iterates over a snapshot taken under the lock, so action runs unlocked while other
            // writers can still flush.
            synchronized(items) { items.toList() }.forEach(action)
        }

        /** Buffers a job's results; flush hands them to the list. */
        inner class Writer {
            private val buffer = ArrayList<AggResult>()

            fun add(result: AggResult) {
                buffer.add(result)
            }

            fun flush() {
                // Results reach the shared list only on flush; a writer that is never flushed
                // contributes nothing.
                synchronized(items) { items.addAll(buffer) }
                buffer.clear()
            }
        }
    }
}
