package kd.bos.olapServer2.metadata.sandboxs

import kd.bos.olapServer2.common.NotSupportedException

object SandboxUtils {
    /**
     * Returns, does not throw, the exception for an operation a sandbox does not support.
     */
    fun notSupportedException(operation: String): NotSupportedException {
        return NotSupportedException("sandbox does not support $operation")
    }
}
