package kd.bos.olapServer2.backup

/**
 * The kind of one manifest entry in a cube backup stream.
 */
enum class BackupFileType {
    MetaData, Keys, Measures
}
