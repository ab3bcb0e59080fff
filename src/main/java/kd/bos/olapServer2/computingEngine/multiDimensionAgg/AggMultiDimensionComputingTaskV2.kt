/*
 * Streams source rows from the task's query reader, expands each row through the mapper's per-row
 * iterator, and writes signed, non-default measure values to a writer from the workspace's
 * aggResultList. The source reader stays open for the whole loop. The factor count and the writer
 * flush happen once, after the loop ends, including when the continue token stops it early. Any
 * exception, including an unsupported operator, is rethrown wrapped with this unit and the
 * original message.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.AggResult
import kd.bos.olapServer2.tools.Res

class AggMultiDimensionComputingTaskV2(computingWorkspace: ComputingWorkspace, cubeWorkspace: CubeWorkspace, unit:
MultiDimensionAggComputingUnit, mainMeasure: Measure) : AggMultiDimensionComputingTask(computingWorkspace, cubeWorkspace,
        unit, mainMeasure) {

    protected override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            val tempCubeWriter = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()

            val (queryReader, sourceRows) = createSource()
            val targetFilter = targetStoreFilter
            queryReader.use {
                // Stays -2 for every result written here, because the loop never updates it.
                var targetKeyIndexAtMainCube = -2L
                var factorCount = 0L
                val seqBuilder = mapper.createMapRowIteratorBuilder()
                val continueToken = CancellableToken.continueToken
                // Stops when the source runs out or the continue token refuses to go on; either
                // way the code below still counts and flushes.
                while (sourceRows.next() && continueToken.canContinue()) {
                    val currentRow = sourceRows.current
                    val targetItr = seqBuilder.createIterator(currentRow.key)

                    while (targetItr.next()) {
                        // Counts every target the iterator produces, including ones later dropped
                        // as default values or by the target filter.
                        ++factorCount
                        // PLUS passes the value through plus and SUBTRACT negates it; any other
                        // operator throws and is rewrapped by the catch below.
                        val measureValue = when (targetItr.operator) {
                            AggOperators.PLUS -> DragonEngine.plus(currentRow.value)
                            AggOperators.SUBTRACT -> DragonEngine.negate(currentRow.value)
                            else -> throw NotSupportedException("not support " + targetItr.operator)
                        }
                        if (!DragonEngine.isDefaultValue(measureValue) && targetFilter.match(currentRow.key)) {
                            // The key array is copied so the stored result does not share the live
                            // row key, which later iterations may change.
                            tempCubeWriter.add(AggResult(measureValue, SimpleRowKey(cube,currentRow.key.array.copyOf()), targetKeyIndexAtMainCube))
                        }
                    }
                }
                // Summed locally and added once, so the shared counter is touched a single time
                // per task rather than once per target.
                ctx.factorCount.addAndGet(factorCount)
                tempCubeWriter.flush()
            }
        } catch (ex: Exception) {
            throw Res.getRuntimeException(Res.ComputingTaskException_1, ex, unit, ex.message)
        }
    }
}
