package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * Describes the row an observer is told about: index is local to the unit, keyInPartition too.
 */
interface ICubeDataObserverContext {
    val transaction: WriteTransaction?
    val option: InputRowWriterOption
    val currentCubeWorkspace: AbstractCubeWorkspace?
    val cubeId: Int
    val partitionId: Int
    val index: Long
    val globalIndex: Long
    val keyInPartition: IDimensionKeys
    val originalValues: IMeasureValues
    val undoTid: Long
}
