package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.events.RepairPartitionEvent

/**
 * Before repaired metadata is saved: it must build, so an invalid partition definition is never
 * written.
 */
class RepairPartitionBefore(private val event: RepairPartitionEvent) : () -> Unit {
    override fun invoke() {
        event.cubeBuilder.build()
    }
}
