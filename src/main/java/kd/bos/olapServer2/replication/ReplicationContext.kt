package kd.bos.olapServer2.replication

/**
 * The server's handle given to a replication node.
 */
class ReplicationContext(val workspace: ReplicationWorkspace)
