package kd.bos.olapServer2.storages

import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.events.AlterMeasureEvent

/**
 * After a decimal measure became an object measure: its column is rewritten in every unit.
 */
class MeasureAfterChange(private val event: AlterMeasureEvent, private val measure: Measure) : () -> Unit {
    override fun invoke() {
        val id = measure.globalID.toString()
        for (ws in event.cubeWorkspace.partitionWorkspaces) {
            ws.dataLock.getWriteLock(1800, TimeUnit.SECONDS).use {
                ws.inputRowList.markMeasureDirty(id)
                ws.inputRowList.flush()
            }
        }
    }
}
