package kd.bos.olapServer2.monitorReports

/**
 * One alert: an id, an optional subject (a cube or detail), a text, a severity and the privilege
 * needed to see it.
 */
class HealthReport(
    val id: String,
    val subject: String?,
    val message: String,
    val level: HealthReportLevel,
    val privilege: Int
) {
    val time: Long = System.currentTimeMillis()
}
