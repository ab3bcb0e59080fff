/*
 * The severity of a HealthReport; Error is the only level.
 */
package kd.bos.olapServer2.monitorReports

enum class HealthReportLevel {
    Error
}
