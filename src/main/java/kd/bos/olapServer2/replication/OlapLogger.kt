package kd.bos.olapServer2.replication

import java.util.concurrent.atomic.AtomicReference

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * The logger of a replication workspace; status is the node's current status.
 */
class OlapLogger(val status: AtomicReference<ReplicationStatus>, val olapWorkspace: OlapWorkspace) {
    val isErrorEnabled: Boolean
        get() = logger.isErrorEnabled

    companion object {
        val logger: Logger = LoggerFactory.getLogger("replication")

        fun info(msg: String, vararg args: Any?) {
            logger.info(msg, *args)
        }
    }
}
