/*
 * Unchecked exception for a value or operation the code does not handle.
 */
package kd.bos.olapServer2.common

open class NotSupportedException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
