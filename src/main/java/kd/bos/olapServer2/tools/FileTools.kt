package kd.bos.olapServer2.tools

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object FileTools {
    /**
     * Deletes a directory and its content; a missing directory is left as is.
     */
    fun deleteDir(dir: File): Boolean = !dir.exists() || dir.deleteRecursively()

    /**
     * Writes <file>.tmp, then moves it over the file in one step, so a reader sees the old or the new content, never a part.
     */
    fun writeAtomically(file: File, write: (FileOutputStream) -> Unit) {
        val temp = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(temp).use(write)
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
