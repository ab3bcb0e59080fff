package kd.bos.olapServer2.replication

import java.io.File

/**
 * The folder of recovery *.backup files, beside the redo segments.
 */
object RecoveryFiles {
    fun getOrCreatePath(redoPath: String): String {
        val dir = File(redoPath, "recovery")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir.path
    }
}
