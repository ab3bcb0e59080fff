/*
 * Checks which redo segment files and recovery backups RedoFileCleaner deletes for a given next
 * LSN and retention count. segments() writes a dummy file for each segment start, and recovery()
 * writes backups named by LSN into the recovery folder. In the expected results the cleaner keeps
 * half the retention count of segments, counting back from the segment that holds next. It deletes
 * nothing when the retention is small, when that cut falls before the first file, or when fewer
 * than three segments would go. The callback counts how often the cleaner calls it.
 */
package kd.bos.olapServer2.server

import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.RecoveryFiles
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class RedoFileCleanerTest {
    @TempDir
    lateinit var redoDir: File

    private val seg = LSNUtil.SEGMENT_SIZE

    /**
     * Segment k is named by its start LSN, k * seg.
     */
    private fun segments(range: IntRange) = range.forEach { File(redoDir, LSNUtil.getFileName(it * seg)).writeText("redo") }

    private fun recovery(vararg lsns: Long): File {
        val dir = File(RecoveryFiles.getOrCreatePath(redoDir.path))
        lsns.forEach { File(dir, "Sales_$it.backup").writeText("backup") }
        return dir
    }


    @Test
    fun cleanKeepsHalfOfTheSegmentsAndDropsOlderRecoveryFiles() {
        segments(0..11)
        val recoveryDir = recovery(3 * seg, 6 * seg, 6 * seg + 1, 9 * seg)
        var backups = 0
        // next lies three pages into segment 11, so segment 11 is the newest.
        val next = 11 * seg + LSNUtil.PAGE_SIZE * 3

        val deleted = RedoFileCleaner(redoDir.path, 10) { backups++ }.clean(next)

        // The callback ran once, for the one clean that deleted files.
        assertEquals(1, backups)
        // Retention 10 keeps 5 segments (7 to 11) and deletes 0 to 6. The backups at 3*seg and
        // 6*seg go, but the one at 6*seg + 1 stays, so the backup cut falls between 6*seg and
        // 6*seg + 1.
        assertEquals((0..6).map { LSNUtil.getFileName(it * seg) } + listOf("Sales_${3 * seg}.backup", "Sales_${6 * seg}.backup"), deleted.sorted())
        assertEquals((7..11).map { LSNUtil.getFileName(it * seg) }, redoDir.list { _, n -> n.endsWith(".redo") }!!.sorted())
        assertEquals(listOf("Sales_${6 * seg + 1}.backup", "Sales_${9 * seg}.backup"), recoveryDir.list()!!.sorted())
    }

    @Test
    fun cleanDeletesNothingForSmallRetentionTooFewFilesOrSmallBatches() {
        segments(4..11)
        recovery(0)
        val next = 11 * seg
        var backups = 0
        // Retention 0 and 4 delete nothing, though eight segments exist.
        for (keep in listOf(0, 4)) {
            assertTrue(RedoFileCleaner(redoDir.path, keep) { backups++ }.clean(next).isEmpty())
        }
        // keep 24 looks 12 files back, before the first segment
        assertTrue(RedoFileCleaner(redoDir.path, 24) { backups++ }.clean(next).isEmpty())
        // keep 12 would delete segments 4 and 5, fewer than the batch of 3
        assertTrue(RedoFileCleaner(redoDir.path, 12) { backups++ }.clean(next).isEmpty())
        // The callback never ran, and all eight segments and the backup are still there.
        assertEquals(0, backups)
        assertEquals(8, redoDir.list { _, n -> n.endsWith(".redo") }!!.size)
        assertFalse(File(RecoveryFiles.getOrCreatePath(redoDir.path)).list()!!.isEmpty())
    }
}
