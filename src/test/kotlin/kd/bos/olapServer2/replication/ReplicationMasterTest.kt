/*
 * Tests the redo log and the replication master: how a restart recovers rows missing from the data
 * files and rolls back unfinished transactions, and how dimension drops, rebuilds, cube drops,
 * partition switches, failed writes and aborts are undone or kept. They also cover a replication
 * slave in its own process, redo cleaning, bad settings, and raw records read back across pages
 * and segments. Each test writes the settings file before OlapServer.open, with 1 KB pages and
 * segments of two pages, so a few records already cross page and segment bounds. A crash is
 * simulated by leaving a server unclosed, by deleting the data files, or by copying the folder in
 * the middle of a rebuild.
 */
package kd.bos.olapServer2.replication

import java.io.File
import java.math.BigDecimal
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.metadata.CubeWorkspaceRebuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.transactions.LocalRedo
import kd.bos.olapServer2.transactions.UndoRecordIterator

class ReplicationMasterTest {
    @TempDir
    lateinit var dir: File

    /**
     * Sets LSNUtil back to 8192 and 8192 after each test, so the sizes set by one test's settings
     * do not carry into the next.
     */
    @AfterEach
    fun defaultSizes() = LSNUtil.setSizes(8192, 8192)

    /** Settings with pages of 1 KB and segments of 2 pages. */
    private fun settings(port: Int = 0, keep: Int = 10, redoPath: String = "") =
        File(dir, ReplicationConf.FILE_NAME).writeText("redoPath=$redoPath\nredoKeepSegments=$keep\npageSize=1024\npagesPerSegment=2\nbindPort=$port\nenableWriteDisk=true\nenableStat=true\n")

    /**
     * Creates the Account dimension with Revenue, Cost and Tax, and the measures Amount and Qty.
     * Each command must return "ok", and the command text serves as the failure message.
     */
    private fun createSales(server: OlapServer) {
        listOf(
            """metadata Sales {"metadataType":"Cube","action":"create","name":"Sales"}""",
            """metadata Sales {"metadataType":"Dimension","action":"create","name":"Account","ownerUniqueName":"Sales"}""",
            """metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Revenue"},{"type":"member","name":"Cost"},{"type":"member","name":"Tax"}]}""",
            """metadata Sales {"metadataType":"Measure","action":"create","name":"Amount","ownerUniqueName":"Sales"}""",
            """metadata Sales {"metadataType":"Measure","action":"create","name":"Qty","ownerUniqueName":"Sales"}"""
        ).forEach { assertEquals("ok", server.execute(it), it) }
    }

    /** Sales with a dimension Region (North, South) and three rows, two of them on Revenue. */
    private fun createSalesByRegion(server: OlapServer) {
        // The three rows are Revenue North 100, Revenue South 50 and Cost North 7. Their replies
        // are not checked.
        createSales(server)
        listOf(
            """metadata Sales {"metadataType":"Dimension","action":"create","name":"Region","ownerUniqueName":"Sales"}""",
            """metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Region","items":[{"type":"member","name":"North"},{"type":"member","name":"South"}]}""",
            """write Sales [{"Account":"Revenue","Region":"North","Amount":100},{"Account":"Revenue","Region":"South","Amount":50},{"Account":"Cost","Region":"North","Amount":7}]"""
        ).forEach { server.execute(it) }
    }

    /**
     * Selects Account and Amount. The reply has one JSON array per row, followed by a "rows: n"
     * line.
     */
    private fun query(server: OlapServer) = server.execute("""query Sales {"select":["Account","Amount"]}""")

    /**
     * Sets only the Account dimension and the Amount measure, each by its position. Every other
     * dimension and measure is left unset.
     */
    private fun row(cubeWorkspace: CubeWorkspace, account: String, amount: Int): InputRow {
        val cube = cubeWorkspace.metadata
        return InputRow(cube).apply {
            setDimensionValue(cube.dimensions["Account"].position, cube.dimensions["Account"].members[account].position)
            setMeasureValue(cube.measures["Amount"].position, BigDecimal(amount))
        }
    }

    /** Writes the rows in a transaction that is left unfinished, as a crash leaves it. */
    private fun writeUnfinished(server: OlapServer, vararg rows: Pair<String, Int>) {
        val cubeWorkspace = server.workspace.getCubeWorkspace("Sales")
        // server.master is expected to be present because every test writes the replication
        // settings first.
        val transaction = cubeWorkspace.transactionManager.beginWrite(LocalRedo(server.master!!))
        cubeWorkspace.createWriter(null, transaction).use { writer ->
            rows.forEach { writer.addOrUpdate(row(cubeWorkspace, it.first, it.second)) }
            // The rows are forced and the writer is closed, but the transaction is never committed
            // or aborted, so it stays open.
            writer.force()
        }
    }

    /** The process dies without exit, before the rows reach the data files. */
    private fun loseDataFiles() =
        File(dir, "Sales").listFiles { f -> f.name != "metadata.json" && f.name != "cube.json" && f.name != "version" }!!.forEach { it.deleteRecursively() }

    @Test
    fun restartReplaysTheRedoOfRowsNotOnDisk() {
        settings()
        // This server is never closed, so the next open has to recover from the redo.
        val crashed = OlapServer.open(dir.path)
        createSales(crashed)
        crashed.execute("""write Sales [{"Account":"Revenue","Amount":100},{"Account":"Cost","Amount":40}]""")
        // Revenue is written twice, so a replay has to end on 120, with Cost at 40.
        crashed.execute("""write Sales [{"Account":"Revenue","Amount":120}]""")
        loseDataFiles()

        OlapServer.open(dir.path).use { server ->
            assertEquals("[\"Revenue\",120]\n[\"Cost\",40]\nrows: 2", query(server))
        }
    }

    @Test
    fun unfinishedTransactionIsRolledBackAtRestart() {
        settings()
        val crashed = OlapServer.open(dir.path)
        createSales(crashed)
        crashed.execute("""write Sales [{"Account":"Revenue","Amount":100}]""")
        // Revenue 200 and Cost 5 belong to a transaction that never ends.
        writeUnfinished(crashed, "Revenue" to 200, "Cost" to 5)
        // a later commit puts the unfinished records on disk with its own
        crashed.execute("""write Sales [{"Account":"Tax","Amount":7}]""")

        // After the rollback, Revenue is back to 100. The Cost row still exists, now with a null
        // Amount.
        OlapServer.open(dir.path).use { server ->
            assertEquals("[\"Revenue\",100]\n[\"Cost\",null]\n[\"Tax\",7]\nrows: 3", query(server))
        }
    }

    @Test
    fun restartDoesNotReplayTheRowsADimensionDropRewrote() {
        settings()
        val crashed = OlapServer.open(dir.path)
        createSalesByRegion(crashed)
        // Dropping Region merges the two Revenue rows into 100 + 50 = 150, with Cost staying at 7,
        // and the restart must show exactly those totals.
        crashed.execute("""metadata Sales {"metadataType":"Dimension","action":"drop","name":"Region","ownerUniqueName":"Sales"}""")

        OlapServer.open(dir.path).use { server ->
            assertEquals("[\"Revenue\",150]\n[\"Cost\",7]\nrows: 2", query(server))
        }
    }

    @Test
    fun startAfterAKillInARebuildsWriteBackFindsEveryRow(@TempDir killed: File) {
        settings()
        OlapServer.open(dir.path).use { server ->
            createSalesByRegion(server)
            // drops Region; the files as a kill leaves them are copied when the second Revenue row is written back
            object : CubeWorkspaceRebuilder(server.workspace, server.workspace.getCubeWorkspace("Sales")) {
                override fun reBuildMetadata(builder: CubeBuilder) {
                    builder.dimensions.remove("Region")
                    builder.dimensions.resetPosition(builder.partition)
                }

                override fun createAddOrUpdateStrategy() = object : IAddOrUpdateStrategy<IMeasureValues> {
                    override val supportModifiedValue = true

                    override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues, rowIndex: Long): IMeasureValues {
                        dir.copyRecursively(killed)
                        return newValue
                    }
                }
            }.rebuild()
        }

        // The copy must show all three rows with their Region, as they were before the rebuild.
        OlapServer.open(killed.path).use { server ->
            assertEquals("[\"Revenue\",\"North\",100]\n[\"Revenue\",\"South\",50]\n[\"Cost\",\"North\",7]\nrows: 3",
                    server.execute("""query Sales {"select":["Account","Region","Amount"]}"""))
        }
    }

    @Test
    fun aDroppedCubesIdIsNotGivenToTheNextCube() {
        settings()
        val crashed = OlapServer.open(dir.path)
        createSales(crashed)
        crashed.execute("""write Sales [{"Account":"Revenue","Amount":100},{"Account":"Cost","Amount":40}]""")
        // The cube is dropped and created again under the same name. After the restart only the
        // Tax row written to the new cube is shown, not the rows of the dropped one.
        crashed.execute("""metadata Sales {"metadataType":"Cube","action":"drop","name":"Sales"}""")
        createSales(crashed)
        crashed.execute("""write Sales [{"Account":"Tax","Amount":5}]""")

        OlapServer.open(dir.path).use { server ->
            assertEquals("[\"Tax\",5]\nrows: 1", query(server))
        }
    }

    @Test
    fun rowsAPartitionSwitchPutOnDiskAreRolledBackAfterACrash() {
        settings()
        OlapServer.open(dir.path).use { server ->
            createSales(server)
            // Adds a Year dimension, a partition on Account and one committed Revenue row for
            // 2023.
            listOf(
                """metadata Sales {"metadataType":"Dimension","action":"create","name":"Year","ownerUniqueName":"Sales"}""",
                """metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Year","items":[{"type":"member","name":"2023"}]}""",
                """metadata Sales {"metadataType":"Partition","action":"create","ownerUniqueName":"Sales","properties":{"dimensions":"Account"}}""",
                """write Sales [{"Year":"2023","Account":"Revenue","Amount":100}]"""
            ).forEach { server.execute(it) }
        }
        // each partition switch puts the rows into the data files; the process dies before the commit
        writeUnfinished(OlapServer.open(dir.path), "Revenue" to 200, "Cost" to 5, "Revenue" to 300)

        // The restart returns Revenue to its committed 100 and leaves Cost as a row with a null
        // Amount.
        OlapServer.open(dir.path).use { server ->
            assertEquals("[\"Revenue\",100]\n[\"Cost\",null]\nrows: 2", query(server))
        }
    }

    @Test
    fun rowOnWhichAWriteFailsKeepsItsOldValues() {
        settings()
        OlapServer.open(dir.path).use { server ->
            createSales(server)
            server.execute("""metadata Sales {"metadataType":"Measure","action":"create","name":"Note","ownerUniqueName":"Sales","dataType":"object"}""")
            server.execute("""write Sales [{"Account":"Revenue","Amount":100},{"Account":"Cost","Amount":40}]""")
            // A 300-character object value is written into the Note measure.
            val note = "x".repeat(300)
            // the long note does not fit a redo measure head, on an update and on an insert
            assertThrows(IllegalArgumentException::class.java) { server.execute("""write Sales [{"Account":"Revenue","Amount":555},{"Account":"Cost","Amount":1,"Note":"$note"}]""") }
            // The failing insert still leaves a Tax row, but its Amount is null.
            assertThrows(IllegalArgumentException::class.java) { server.execute("""write Sales [{"Account":"Tax","Amount":9,"Note":"$note"}]""") }
            assertEquals("[\"Revenue\",100]\n[\"Cost\",40]\n[\"Tax\",null]\nrows: 3", query(server))
        }
    }

    /**
     * Profit is stored and computed as Revenue minus Cost.
     */
    private val createProfit = """metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Profit","properties":{"storageType":"dynamicCalcAndStored"},"factors":[{"name":"Revenue","operator":"+"},{"name":"Cost","operator":"-"}]}]}"""

    @Test
    fun failedWriteIsRolledBackWithItsDynamicCalcAndStoredTotals() {
        settings()
        OlapServer.open(dir.path).use { server ->
            createSales(server)
            server.execute(createProfit)
            server.execute("""metadata Sales {"metadataType":"Measure","action":"create","name":"Note","ownerUniqueName":"Sales","dataType":"object"}""")
            server.execute("""write Sales [{"Account":"Revenue","Amount":100},{"Account":"Cost","Amount":40}]""")
            val note = "x".repeat(300)
            assertThrows(IllegalArgumentException::class.java) { server.execute("""write Sales [{"Account":"Revenue","Amount":150},{"Account":"Cost","Amount":1,"Note":"$note"}]""") }
            // Profit stays at 100 - 40 = 60 after the failed write that tried to set Revenue to
            // 150.
            assertEquals("[\"Revenue\",100]\n[\"Profit\",60]\n[\"Cost\",40]\nrows: 3", query(server))
        }
    }

    @Test
    fun unfinishedWriteOfDynamicCalcAndStoredTotalsNotOnDiskIsReplayedAndRolledBack() {
        settings()
        val crashed = OlapServer.open(dir.path)
        createSales(crashed)
        crashed.execute(createProfit)
        crashed.execute("""write Sales [{"Account":"Revenue","Amount":100}]""")
        // The unfinished Cost 5 and Tax 7 are lost from disk together with the data files.
        writeUnfinished(crashed, "Cost" to 5, "Tax" to 7)
        loseDataFiles()

        // After replay and rollback, Cost is null and Profit reads 100 rather than 100 - 5 = 95.
        OlapServer.open(dir.path).use { server ->
            assertEquals("[\"Revenue\",100]\n[\"Profit\",100]\n[\"Cost\",null]\n[\"Tax\",null]\nrows: 4", query(server))
        }
    }

    @Test
    fun abortGivesTheRowsTheirOldValues() {
        settings()
        OlapServer.open(dir.path).use { server ->
            createSales(server)
            server.execute("""write Sales [{"Account":"Revenue","Amount":100}]""")
            val cubeWorkspace = server.workspace.getCubeWorkspace("Sales")
            val transactionManager = cubeWorkspace.transactionManager
            // The same transaction writes Revenue twice, first 200 and then 300, and adds Cost 5.
            val transaction = transactionManager.beginWrite(LocalRedo(server.master!!))
            cubeWorkspace.createWriter(null, transaction).use { writer ->
                writer.addOrUpdate(row(cubeWorkspace, "Revenue", 200))
                writer.addOrUpdate(row(cubeWorkspace, "Revenue", 300))
                writer.addOrUpdate(row(cubeWorkspace, "Cost", 5))
                writer.force()
            }
            // The abort brings Revenue back to 100, while Cost remains as a row with a null
            // Amount.
            transactionManager.abort(transaction)
            assertEquals("[\"Revenue\",100]\n[\"Cost\",null]\nrows: 2", query(server))
        }
    }

    @Test
    fun slaveStandInReceivesPagesAndCommitsGoOnWithoutIt() {
        // Binds port 0 to obtain a free local port, then closes the socket so the master can bind
        // to it.
        val port = ServerSocket(0).use { it.localPort }
        settings(port)
        val slaveDir = File(dir, "slave")
        OlapServer.open(dir.path).use { server ->
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Runs stubs/RedoSlave.java as a separate Java process, passing the host, the port and
            // the slave folder.
            val slave = ProcessBuilder(java, "stubs/RedoSlave.java", "localhost", port.toString(), slaveDir.path).inheritIO().start()
            try {
                assertTimeoutPreemptively(Duration.ofSeconds(60)) {
                    // Polls every 50 ms until the master's slaveNum entry lists at least one
                    // slave.
                    while ((server.master!!.displayInfo["slaveNum"] as Pair<*, *>).second.let { it as List<*> }.isEmpty()) Thread.sleep(50)
                    createSales(server)
                    assertEquals("written: 1", server.execute("""write Sales [{"Account":"Revenue","Amount":100}]"""))
                    // The slave must have written .page files, and the master must report an
                    // acknowledged LSN above zero.
                    val pages = slaveDir.list()!!.filter { it.endsWith(".page") }
                    assertTrue(pages.isNotEmpty())
                    assertTrue((server.master!!.displayInfo["ackedLsn"] as Pair<*, *>).second as Long > 0)
                    // Once the slave is gone, a write must still report "written: 1".
                    slave.destroy()
                    slave.waitFor(10, TimeUnit.SECONDS)
                    assertEquals("written: 1", server.execute("""write Sales [{"Account":"Cost","Amount":1}]"""))
                }
            } finally {
                // Kills the slave even when an assertion or the timeout ends the test early.
                slave.destroyForcibly()
            }
        }
    }

    @Test
    fun cleanRedoDeletesOldSegmentsAndARestartWritesAfterTheRest() {
        // Keeps 6 redo segments, and the 12 writes that follow spread over more than four segment
        // files.
        settings(keep = 6)
        val redo = File(dir, "redo")
        val crashed = OlapServer.open(dir.path)
        createSales(crashed)
        repeat(12) { crashed.execute("""write Sales [{"Account":"Revenue","Amount":$it}]""") }
        val before = redo.list { _, n -> n.endsWith(".redo") }!!.sorted()
        // The reply has the form "deleted: [a, b]", and its names must be exactly the files that
        // disappeared.
        val deleted = crashed.execute("clean-redo")!!
        val after = redo.list { _, n -> n.endsWith(".redo") }!!.sorted()
        assertEquals(before - after.toSet(), deleted.removePrefix("deleted: [").removeSuffix("]").split(", ").sorted())
        assertTrue(after.size <= 3 && before.size > 4)
        assertTrue(crashed.execute("replication")!!.contains("editPage"))

        OlapServer.open(dir.path).use { server ->
            server.execute("""write Sales [{"Account":"Cost","Amount":1}]""")
            // After the restart and a new write, the lowest remaining segment is still the first
            // one left by the clean, so no earlier segment comes back.
            assertEquals(after.first(), redo.list { _, n -> n.endsWith(".redo") }!!.min())
            // Revenue shows 11, the last of the values 0 to 11 written above.
            assertEquals("[\"Revenue\",11]\n[\"Cost\",1]\nrows: 2", query(server))
        }
    }

    @Test
    fun badSettingsAndUnwritableRedoFolderStopTheStart() {
        // redoPath names the settings file itself, which is a file rather than a folder, so the
        // start must fail.
        settings(redoPath = File(dir, ReplicationConf.FILE_NAME).path)
        assertThrows(Exception::class.java) { OlapServer.open(dir.path) }
        // A bindPort that is not a number must make ReplicationConf.load throw an
        // IllegalArgumentException whose message names bindPort.
        File(dir, ReplicationConf.FILE_NAME).writeText(File(dir, ReplicationConf.FILE_NAME).readText().replace(Regex("bindPort=.*"), "bindPort=x9"))
        val e = assertThrows(IllegalArgumentException::class.java) { ReplicationConf.load(dir.path) }
        assertTrue(e.message!!.contains("bindPort"))
    }

    @Test
    fun recordsReadBackAsWrittenAcrossPagesAndSegments() {
        settings()
        OlapServer.open(dir.path).use { server ->
            createSales(server)
            val master = server.master!!
            val cube = server.workspace.getCubeWorkspace("Sales").metadata
            // The key sets dimension 0 to member position 2, and values sets each measure by its
            // index.
            val key = InputRow(cube).apply { setDimensionValue(0, 2) }.keys
            fun values(vararg v: Any?) = InputRow(cube).apply { v.forEachIndexed { i, x -> setMeasureValue(i, x) } }.values
            val big = BigDecimal("123456789012345.678")
            val redo = LocalRedo(master)
            val start = master.currentLSNContext.currentPage
            // 120 records of 54 to 74 bytes fill several 1 KB pages and cross segment bounds
            for (i in 0 until 40) {
                // Each i adds an insert, an update and a compensation record with transaction id
                // 1000 + i, cube id 9 and row index i. The update and the compensation also carry
                // an undo transaction id of 7.
                redo.addInsertRecord(1000L + i, 9, -1, key, values(BigDecimal("12.5"), null), i.toLong())
                redo.addUpdateRecord(1000L + i, 9, -1, i.toLong(), values(undefined, big), 7, values(BigDecimal(100), null))
                redo.addCompensationRecord(1000L + i, 9, -1, i.toLong(), values("x", BigDecimal.ZERO), 7)
            }
            // forceMerge pushes the buffered records to the redo, and the result is passed to
            // syncSlaves.
            master.syncSlaves(redo.forceMerge())
            val end = master.currentLSNContext.currentPage
            // The records must span at least three segments.
            assertTrue(end - start >= 3 * LSNUtil.SEGMENT_SIZE)

            // Each record head must start at or after start and fit whole inside its own 1 KB
            // page. For example, a head at 2100 lies in the page starting at 2100 - 52 = 2048, and
            // head.lsn + RedoRecordHead.SIZE must not pass the next page's LSN. Records of other
            // cubes are skipped.
            val records = UndoRecordIterator(master.conf.node.redoPath, start, end) { r, head ->
                assertTrue(head.lsn >= start && head.lsn + RedoRecordHead.SIZE <= LSNUtil.nextPageLSN(head.lsn - Math.floorMod(head.lsn, 1024L)))
                if (r.cubeId == 9) r else null
            }.asSequence().toList().reversed().map { it as DMLRecordV2 }
            assertEquals(120, records.size)
            assertEquals((0 until 40).flatMap { listOf(1000L + it, 1000L + it, 1000L + it) }, records.map { it.tid })
            val row = InputRow(cube)
            // Record 3 is the insert for i = 1, giving key 2, values 12.5 and null, and row index
            // 1.
            records[3].getRow(row, 1)
            assertEquals(listOf(2, BigDecimal("12.5"), null, 1L), listOf(row.keys[0], row.values[0], row.values[1], records[3].rowIndex))
            // Record 4 is the matching update. Its new values are undefined and big with undo
            // transaction id 7, and getUndoValues gives back the old 100 and null.
            records[4].getMeasures(row)
            assertEquals(listOf(undefined, big, 7L), listOf(row.values[0], row.values[1], records[4].undoTid))
            records[4].getUndoValues(row)
            assertEquals(listOf(BigDecimal(100), null), listOf(row.values[0], row.values[1]))
            records[5].getMeasures(row)
            // Record 5 is the compensation, holding "x" and zero with redo type Compensation.
            assertEquals(listOf("x", BigDecimal.ZERO, RedoType.Compensation), listOf(row.values[0], row.values[1], records[5].redoType))
        }
    }
}
