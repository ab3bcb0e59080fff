package kd.bos.olapServer2.replication

/**
 * The role or state of a replication node.
 */
enum class ReplicationStatus {
    Unavailable, Master
}
