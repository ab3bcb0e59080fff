package kd.bos.olapServer2.replication

/**
 * The kind of a backup folder and its record.
 */
enum class BackupType {
    Total, Increment, HotTotal
}
