package kd.bos.olapServer2.replication

import java.io.Closeable

/**
 * A master or slave node of the replication.
 */
interface IReplicationNode : Closeable {
    fun start()

    val displayInfo: HashMap<String, Any?>

    fun cleanRedoFiles(): ArrayList<String>
}
