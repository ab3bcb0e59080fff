package kd.bos.olapServer2.storages

import org.slf4j.LoggerFactory

import kd.bos.olapServer2.monitorReports.HealthReport

/**
 * The latest health reports of the workspace (at most 1000); each one is also logged.
 */
class HealthReportCollection : Iterable<HealthReport> {
    private val reports = ArrayDeque<HealthReport>()

    @Synchronized
    fun commit(report: HealthReport) {
        logger.warn("{} {} {}: {}", report.level, report.id, report.subject ?: "", report.message)
        if (reports.size == MaxCount) reports.removeFirst()
        reports.addLast(report)
    }

    @Synchronized
    override fun iterator(): Iterator<HealthReport> = reports.toList().iterator()

    private companion object {
        const val MaxCount = 1000
        val logger = LoggerFactory.getLogger(HealthReportCollection::class.java)
    }
}
