package kd.bos.olapServer2.metadata

/**
 * PARTITION_REBUILD rebuilds only the partitions that need it; GLOBAL_REBUILD rebuilds them all.
 */
enum class RebuildMode {
    PARTITION_REBUILD, GLOBAL_REBUILD
}
