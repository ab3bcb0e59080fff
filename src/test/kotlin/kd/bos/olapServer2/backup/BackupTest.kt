/*
 * Exercises backups, redo trace and recovery file transfer against a real server opened on a
 * temporary folder with small redo pages, so a few writes already span several pages. Each test
 * builds cubes through metadata commands, writes rows, runs a server command, and checks its text
 * output or decodes the backup stream by hand. The last test drives the write-lock wrapper of a
 * backup item with a fake lock, to see at which calls the lock is held.
 */
package kd.bos.olapServer2.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

import SevenZip.Compression.LZMA.Decoder
import SevenZip.Compression.LZMA.Encoder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.ReplicationConf
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.ICubeDataLock

class BackupTest {
    @TempDir
    lateinit var dir: File

    /**
     * open() configures pages of 1024 bytes in segments of 2, so the LSNUtil sizes are put back to
     * 8192 and 8192 after each test for whatever runs next.
     */
    @AfterEach
    fun defaultSizes() = LSNUtil.setSizes(8192, 8192)

    /** The start on dir, with redo pages of 1 KB in segments of 2 pages. */
    private fun open(token: String = "secret"): OlapServer {
        // The token goes into the configuration so that the recovery test can open a second server
        // with a token the web service rejects.
        File(dir, ReplicationConf.FILE_NAME).writeText("redoPath=\nredoKeepSegments=10\npageSize=1024\npagesPerSegment=2\nbindPort=0\nenableWriteDisk=true\nenableStat=false\ntoken=$token\n")
        return OlapServer.open(dir.path)
    }

    /** A cube with Year (2023, 2024), Account (Revenue, Cost) and Amount, optionally partitioned by Year. */
    private fun createCube(server: OlapServer, name: String, partitioned: Boolean = false) {
        val lines = mutableListOf(
            """{"metadataType":"Cube","action":"create","name":"$name"}""",
            """{"metadataType":"Dimension","action":"create","ownerUniqueName":"$name","name":"Year"}""",
            """{"metadataType":"Dimension","action":"create","ownerUniqueName":"$name","name":"Account"}""",
            """{"metadataType":"Member","action":"create","ownerUniqueName":"$name.Year","items":[{"type":"member","name":"2023"},{"type":"member","name":"2024"}]}""",
            """{"metadataType":"Member","action":"create","ownerUniqueName":"$name.Account","items":[{"type":"member","name":"Revenue"},{"type":"member","name":"Cost"}]}""",
            """{"metadataType":"Measure","action":"create","ownerUniqueName":"$name","name":"Amount"}"""
        )
        // Partitioning by Year stores each year's rows under its own folder, which is why Sales
        // entries read Sales/2024/keys while the unpartitioned Plan reads Plan/keys.
        if (partitioned) lines += """{"metadataType":"Partition","action":"create","ownerUniqueName":"$name","properties":{"dimensions":"Year"}}"""
        // The command itself is the assertion message, so a failure names the metadata line that
        // did not answer ok.
        lines.forEach { assertEquals("ok", server.execute("metadata $name $it"), it) }
    }

    /**
     * Each write sends one row and expects the server to report exactly one row written.
     */
    private fun write(server: OlapServer, cube: String, year: String, account: String, amount: Int) =
        assertEquals("written: 1", server.execute("""write $cube [{"Year":"$year","Account":"$account","Amount":$amount}]"""))

    /** Reads a backup stream: header, version, file count, manifest, coder properties, then each entry decompressed. */
    private fun readBackup(file: File, version: Long): Map<String, ByteArray> {
        val input = DataInputStream(file.inputStream().buffered())
        val header = BackupConstant.backupFileHeader_v5.toByteArray()
        assertArrayEquals(header, ByteArray(header.size).also { input.readFully(it) })
        assertEquals(version, input.readLong())
        // Each manifest entry is two UTF strings, a kind and a path, joined as in
        // "MetaData:Sales/version" so the map keys read like the asserts below.
        val names = List(input.readInt()) { input.readUTF() + ":" + input.readUTF() }
        val decoder = Decoder()
        // The five property bytes set up the LZMA decoder once, and every entry is decoded with
        // them.
        decoder.SetDecoderProperties(ByteArray(5).also { input.readFully(it) })
        val entries = names.associateWith {
            val rawLength = input.readLong()
            val compressed = ByteArray(input.readLong().toInt()).also { b -> input.readFully(b) }
            // Each entry is its raw length, its compressed length and the compressed bytes; the
            // decoder is asked for exactly rawLength bytes of output.
            ByteArrayOutputStream().also { out -> decoder.Code(ByteArrayInputStream(compressed), out, rawLength) }.toByteArray()
        }
        // The stream must end right after the last entry.
        assertEquals(-1, input.read())
        return entries
    }

    @Test
    fun totalBackupWritesEachCubesMetadataKeysAndMeasures() = open().use { server ->
        createCube(server, "Sales", partitioned = true)
        createCube(server, "Plan")
        write(server, "Sales", "2024", "Cost", 7)
        write(server, "Plan", "2023", "Revenue", 5)
        write(server, "Plan", "2023", "Cost", 6)
        // The first output line names the backup folder; each further line starts with one cube's
        // backup file name, Plan before Sales here.
        val output = server.execute("backup total")!!.lines()
        val folder = File(output[0].removePrefix("backup: "))
        assertEquals(listOf("Plan.backup", "Sales.backup"), output.drop(1).map { it.substringBefore(' ') })

        // The version in the backup header must equal the cube's last committed tid.
        val version = server.workspace.getCubeWorkspace("Sales").transactionManager.lastCommittedTransactionId
        val sales = readBackup(File(folder, "Sales.backup"), version)
        // Only the 2024 partition holds rows.
        assertEquals(listOf("MetaData:Sales/metadata.json", "MetaData:Sales/version", "MetaData:Sales/cube.json", "Keys:Sales/2024/keys", "Measures:Sales/2024/measures"), sales.keys.toList())
        assertArrayEquals(File(dir, "Sales/cube.json").readBytes(), sales["MetaData:Sales/cube.json"])
        // The measures entry reads as an int 1, a long 1 and a UTF string skipped here, then the
        // encoded value 7 of the one row written.
        DataInputStream(ByteArrayInputStream(sales["Measures:Sales/2024/measures"])).use {
            assertEquals(1, it.readInt())
            assertEquals(1L, it.readLong())
            it.readUTF()
            assertEquals(BigDecimal("7"), Encoding().read(it))
        }
        val plan = readBackup(File(folder, "Plan.backup"), server.workspace.getCubeWorkspace("Plan").transactionManager.lastCommittedTransactionId)
        // After 2 and 2L come the key ints 0, 0, 0, 1, which differ only in the last place, just
        // as the two Plan rows differ only in Account.
        DataInputStream(ByteArrayInputStream(plan["Keys:Plan/keys"])).use {
            assertEquals(2, it.readInt())
            assertEquals(2L, it.readLong())
            assertEquals(listOf(0, 0, 0, 1), List(4) { _ -> it.readInt() })
        }
        // A backup closed without backup() releases the metadata read lock it was given.
        val cube = server.workspace.getCubeWorkspace("Plan")
        // If closing without backup() kept the read lock, the write lock below could not be taken
        // within its one-second timeout.
        CubeBackup(cube, ByteArrayOutputStream(), cube.metadataLock.getReadLock(1, TimeUnit.SECONDS), server.workspace.rootPath).close()
        cube.metadataLock.getWriteLock(1, TimeUnit.SECONDS).close()
    }

    @Test
    fun incrementAndHotBackupsTakeTheRedo() = open().use { server ->
        createCube(server, "Sales")
        write(server, "Sales", "2023", "Revenue", 1)
        // The total backup is the base for the increment; the three writes after it produce the
        // redo that the increment then carries as .redo files.
        server.execute("backup total")
        repeat(3) { write(server, "Sales", "2024", "Cost", it) }
        val increment = server.execute("backup increment")!!.lines()
        assertTrue(increment[0].contains("Increment_") && increment.drop(1).all { it.contains(".redo") }, increment.toString())
        val hot = server.execute("backup hot")!!.lines()
        assertTrue(hot.drop(1).any { it.startsWith("Sales.backup") } && hot.drop(1).any { it.contains(".redo") }, hot.toString())
        // Each line of backup.records starts with the backup kind before an underscore; the one
        // total command leaves two Total lines here, followed by the increment and the hot backup.
        assertEquals(listOf("Total", "Total", "Increment", "HotTotal"), File(dir, "backup/backup.records").readLines().map { it.substringBefore('_') })
    }

    @Test
    fun traceGivesTheCellsChangesNewestFirstBackToTheInsertOrADrop(): Unit = open().use { server ->
        createCube(server, "Sales")
        write(server, "Sales", "2024", "Cost", 1)
        listOf(100, 110, 120).forEach { write(server, "Sales", "2023", "Revenue", it) }
        val cell = """{"Year":"2023","Account":"Revenue"}"""
        val lines = server.execute("trace Sales Amount $cell")!!.lines()
        // A trace line has the LSN as its second field and the value as its third; the cell's
        // three writes come back newest first, and the earlier Cost row is in another cell.
        assertEquals(listOf("120", "110", "100"), lines.dropLast(1).map { it.split(' ')[2] })
        assertEquals("changes: 3 (Stored)", lines.last())
        val lsns = lines.dropLast(1).map { it.split(' ')[1].toLong() }
        // Equal to its own descending sort means the LSNs never rise down the list.
        assertEquals(lsns.sortedDescending(), lsns)

        // Dropping a member while rows still refer to it ends the trace, so afterwards only the
        // write made after the drop is listed.
        assertEquals("ok", server.execute("""metadata Sales {"metadataType":"Member","action":"drop","ownerUniqueName":"Sales.Account","name":"Cost","allowDropMemberWhenRowReferenced":true}"""))
        write(server, "Sales", "2023", "Revenue", 130)
        assertEquals(listOf("130"), server.execute("trace Sales Amount $cell")!!.lines().dropLast(1).map { it.split(' ')[2] })
        // An unknown measure and an unknown cube both fail instead of giving an empty trace.
        assertThrows(RuntimeException::class.java) { server.execute("trace Sales Nope $cell") }
        assertThrows(RuntimeException::class.java) { server.execute("trace Nope Amount $cell") }
    }

    @Test
    fun recoveryFilesGoToTheWebServiceAndComeBack() {
        val remote = File(dir, "remote")
        // The stub web service runs as a separate Java process with the remote folder, port
        // argument 0 and the token, and prints a first line whose last word is taken as its port.
        val stub = ProcessBuilder("java", "stubs/RecoveryWebService.java", remote.path, "0", "secret").redirectErrorStream(true).start()
        try {
            val port = stub.inputStream.bufferedReader().readLine().substringAfterLast(' ')
            // 4096 follows the cube name in the file name; asking for 4097 finds no file, 4096
            // finds this one, and its 5000 bytes must come back unchanged.
            val file = File(dir, "Sales_4096.backup").apply { writeBytes(ByteArray(5000) { (it * 7).toByte() }) }
            open().use { server ->
                assertEquals("sent: Sales_4096.backup", server.execute("send-recovery 127.0.0.1:$port Sales ${file.path}"))
                assertEquals("received: 0", server.execute("get-recovery 127.0.0.1:$port 4097"))
                val received = server.execute("get-recovery 127.0.0.1:$port 4096")!!.lines()
                assertEquals("received: 1", received[0])
                assertArrayEquals(file.readBytes(), File(received[1]).readBytes())
            }
            // A server whose token differs from the stub's gets "invalid token" back as the error.
            open(token = "wrong").use { server ->
                val error = assertThrows(RuntimeException::class.java) { server.execute("send-recovery 127.0.0.1:$port Sales ${file.path}") }
                assertEquals("invalid token", error.message)
            }
        } finally {
            // The stub process is stopped even when an assertion above fails.
            stub.destroy()
        }
    }

    @Test
    fun measuresAreWrittenUnderTheDataWriteLockOnly() {
        // held records whether the fake data write lock is taken, so the inner item can log the
        // lock state at each call.
        var held = false
        val lock = object : ICubeDataLock {
            override val hasQueuedThreads = false
            override fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable {
                held = true
                return Closeable { held = false }
            }
            override fun getReadLock(timeout: Long, unit: TimeUnit): Closeable = Closeable { }
        }
        val written = ArrayList<Boolean>()
        val inner = object : IBackupItem {
            override fun init(children: MutableList<IBackupItem>) {
                children.add(this)
            }
            override fun writeManifest(writer: DataOutputStream) {
                written += held
            }
            override fun writeContent(coder: Encoder, writer: DataOutputStream) {
                written += held
                throw IllegalStateException("disk full")
            }
            override fun close() {}
        }
        val items = DistributedBackup<IBackupItem>().apply { registerProxy(WriteLockBackupItem(inner, lock)) }
        val children = ArrayList<IBackupItem>()
        items.init(children)
        // init must put the lock wrapper into the children list, not the inner item it wraps.
        assertTrue(children.single() is WriteLockBackupItem)
        items.writeManifest(DataOutputStream(ByteArrayOutputStream()))
        assertThrows(IllegalStateException::class.java) { items.writeContent(Encoder(), DataOutputStream(ByteArrayOutputStream())) }
        // The manifest is written without the lock and the content under it, and the lock is
        // released even though writeContent throws.
        assertEquals(listOf(false, true), written)
        assertEquals(false, held)
    }
}
