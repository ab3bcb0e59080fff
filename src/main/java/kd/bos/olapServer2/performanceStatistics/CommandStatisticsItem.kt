package kd.bos.olapServer2.performanceStatistics

/**
 * What a command's statistics count or time.
 */
enum class CommandStatisticsItem {
    writeCount,
    calculating,
    writing,
    finishing
}
