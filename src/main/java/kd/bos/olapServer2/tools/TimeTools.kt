package kd.bos.olapServer2.tools

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val compactTimeFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")

/**
 * The current time as a compact timestamp, e.g. 20240131235959123.
 */
fun getCurrentTime(): String = LocalDateTime.now().format(compactTimeFormat)
