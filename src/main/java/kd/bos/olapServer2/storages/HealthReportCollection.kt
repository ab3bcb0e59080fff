package kd.bos.olapServer2.storages

import org.slf4j.LoggerFactory

import kd.bos.olapServer2.monitorReports.HealthReport

/**
 * Where the workspace's health reports go: each one is logged.
 */
class HealthReportCollection {
    fun commit(report: HealthReport) {
        logger.warn("{} {} {}: {}", report.level, report.id, report.subject ?: "", report.message)
    }

    private companion object {
        val logger = LoggerFactory.getLogger(HealthReportCollection::class.java)
    }
}
