/*
 * Deletes old redo segment files, plus recovery backups at or before the same log position, once
 * enough segments have piled up. The clean method works out the last deletable position from the
 * next log sequence number and lists matching redo files. Only when enough of them exist does it
 * run the callback, delete them, and then remove the backups. It returns the names of everything
 * it tried to remove.
 */
package kd.bos.olapServer2.server

import java.io.File
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.RecoveryFiles

class RedoFileCleaner(
    private val redoPath : String,
    private val redoKeepSegments : Int,
    private val beforeCleanCallback: () -> Unit = {}
) {
    fun clean(nextLsn : Long) : ArrayList<String> {
        // With four or fewer segments to keep, nothing is ever cleaned.
        if (redoKeepSegments <= 4){
            return arrayListOf()
        }
        // Integer division: with 10 segments to keep, the newest 5 are kept.
        val preKeepRedoSize = redoKeepSegments/2L
        val lastDelLsn = LSNUtil.prevNFileLSN(nextLsn, preKeepRedoSize)
        if (lastDelLsn == -1L){ // not enough file to del
            return arrayListOf()
        }

       require(lastDelLsn != LSNUtil.fileLSN(nextLsn))

        val lastDelFileName = LSNUtil.getFileName(lastDelLsn)
        val delFiles = fileSafeConstructor(redoPath).listFiles { _, fileName ->
            fileName.endsWith(".redo")
                    && fileName.compareTo(lastDelFileName) <= 0
        }
        val realDelFiles = arrayListOf<String>()
        if (delFiles != null
            && delFiles.isNotEmpty()
            && delFiles.size >= redoKeepSegments/4){
            //before del do some other thing
            beforeCleanCallback()

            delFiles.forEach {
                it.delete()
                realDelFiles.add(it.name)
            }

            // Backups are removed only after a redo batch is deleted, and their names go into the
            // same returned list.
            deleteRecoveryFiles(redoPath, lastDelLsn, realDelFiles)
        }

        return realDelFiles
    }

    private fun deleteRecoveryFiles(redoPath: String, delLsn: Long, realDeleteFiles: ArrayList<String>){
        val recoveryBackupPath = RecoveryFiles.getOrCreatePath(redoPath)
        val files = fileSafeConstructor(recoveryBackupPath).listFiles { _, fileName ->
            fileName.endsWith(".backup")
        }
        if (files != null){
            files.forEach{
                val fileLsn = LSNUtil.getLsnByBackupFileName(it.nameWithoutExtension)
                // Backups whose log position is at or before the last deleted redo position are
                // removed, and any failure throws.
                if (fileLsn <= delLsn){
                    val deleted = it.delete()
                    require(deleted) { "RedoFileCleaner delete ${it.name} failed"}
                    realDeleteFiles.add(it.name)
                }
            }
        }

    }
}
