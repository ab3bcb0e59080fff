package kd.bos.olapServer2.replication

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * What a replication node works on: the OLAP workspace, the node's status, its logger and the
 * backup records (under <data folder>/backup).
 */
class ReplicationWorkspace(val olapWorkspace: OlapWorkspace) {
    private val _status = AtomicReference(ReplicationStatus.Unavailable)

    val status: ReplicationStatus
        get() = _status.get()

    val logger = OlapLogger(_status, olapWorkspace)

    val backupRecordWorkspace = BackupRecordWorkspace(olapWorkspace)

    fun switchStatus(status: ReplicationStatus) {
        _status.set(status)
    }
}
