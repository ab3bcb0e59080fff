package kd.bos.olapServer2.tools

import java.io.File

object FileTools {
    /**
     * Deletes a directory and its content; a missing directory is left as is.
     */
    fun deleteDir(dir: File): Boolean = !dir.exists() || dir.deleteRecursively()
}
