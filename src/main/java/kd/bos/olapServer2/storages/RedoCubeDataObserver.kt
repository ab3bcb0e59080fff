/*
 * Turns cube data events into records in the current transaction's local redo log. Every value it
 * logs is read from the shared observer context at the moment the event fires, so the context must
 * already describe the row being changed. When the context has no transaction or no local redo,
 * the safe calls skip logging entirely.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsUndefined
import kd.bos.olapServer2.transactions.TransactionStatus

class RedoCubeDataObserver(private val ctx: ICubeDataObserverContext)
    : ICubeDataObserver {

    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
        // The insert record stores the key's position within the partition; the key object itself
        // is not used.
        ctx.transaction?.localRedo?.addInsertRecord(ctx.transaction?.version ?: -1, ctx.cubeId, ctx.partitionId, ctx.keyInPartition, value, ctx.index)
    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
        // On an aborted transaction this update is undoing earlier writes, so a compensation
        // record carrying the undo tid is logged in place of an update record.
        if (ctx.transaction?.state == TransactionStatus.Aborted) {
            //rollback
            ctx.transaction?.localRedo?.addCompensationRecord(ctx.transaction?.version ?: -1, ctx.cubeId, ctx.partitionId, ctx.index, value, ctx.undoTid)
        } else if (!value.allValuesIsUndefined()) {
            // Updates whose measures are all undefined are not logged; otherwise the context's
            // original values go in as the undo image.
            val undoValues: IMeasureValues? = ctx.originalValues
            ctx.transaction?.localRedo?.addUpdateRecord(ctx.transaction?.version ?: -1, ctx.cubeId, ctx.partitionId, ctx.index, value, ctx.undoTid, undoValues)
        }
    }

    override fun onFlush() {
    }

    override fun onForcePartition() {
        // Forcing a partition makes the redo log merge.
        ctx.transaction?.localRedo?.forceMerge()
    }
}
