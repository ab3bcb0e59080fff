/*
 * Runs the server's text commands (metadata, write, query, sandbox) end to end on a temporary data
 * folder and checks what it prints. Each test builds the Sales cube with sales() and feeds it,
 * plus its own commands, to run(), which opens an OlapServer on dir, runs the lines as one reader
 * and closes the server. A later run() or OlapServer on the same dir therefore reads only what the
 * earlier one stored. Output is trimmed and stripped of "\r", so the expected strings join lines
 * with "\n" alone.
 */
package kd.bos.olapServer2.server

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Path

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.storages.OlapWorkspace

class OlapServerTest {
    @TempDir
    lateinit var dir: Path

    /** Sales(Year: 2023, 2024; Account: Revenue, Cost; Amount, Qty) with three rows, optionally partitioned by Year. */
    private fun sales(partitionByYear: Boolean = false): List<String> {
        // Each of these seven lines prints "ok" and the write line prints "written: 3". Only the
        // first row gives Qty, so queries show null for Qty in the other two.
        val lines = mutableListOf(
            """metadata Sales {"metadataType":"Cube","action":"create","name":"Sales"}""",
            """metadata Sales {"metadataType":"Dimension","action":"create","name":"Year","ownerUniqueName":"Sales"}""",
            """metadata Sales {"metadataType":"Dimension","action":"create","name":"Account","ownerUniqueName":"Sales"}""",
            """metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Year","items":[{"type":"member","name":"2023"},{"type":"member","name":"2024"}]}""",
            """metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Revenue"},{"type":"member","name":"Cost"}]}""",
            """metadata Sales {"metadataType":"Measure","action":"create","name":"Amount","ownerUniqueName":"Sales"}""",
            """metadata Sales {"metadataType":"Measure","action":"create","name":"Qty","ownerUniqueName":"Sales"}"""
        )
        // The partition is created before the write, so the three rows are stored split by Year;
        // this line adds an eighth "ok" to the output.
        if (partitionByYear) lines += """metadata Sales {"metadataType":"Partition","action":"create","ownerUniqueName":"Sales","properties":{"dimensions":"Year"}}"""
        lines += """write Sales [{"Year":"2023","Account":"Revenue","Amount":100,"Qty":1},{"Year":"2023","Account":"Cost","Amount":40},{"Year":"2024","Account":"Revenue","Amount":150}]"""
        return lines
    }

    /** Runs the lines through the start's command loop on the data folder and returns what it prints. */
    private fun run(lines: List<String>): String {
        val out = ByteArrayOutputStream()
        // The PrintStream flushes on each line, and use closes the server once the loop has read
        // every line.
        OlapServer(OlapWorkspace(dir.toString())).use { it.run(BufferedReader(StringReader(lines.joinToString("\n"))), PrintStream(out, true)) }
        return out.toString().trim().replace("\r", "")
    }

    @Test
    fun writeThenQueryWithAndWithoutFilter() {
        val output = run(sales() + listOf(
            """query Sales {"select":["Year","Account","Amount","Qty"]}""",
            """query Sales {"select":["Account","Amount"],"filter":{"Account":["Revenue"]},"top":1}"""
        ))
        // Seven "ok" lines, then "written: 3", then the rows in write order. In the second query
        // the filter matches two Revenue rows, but top 1 keeps only the first, [Revenue, 100].
        assertEquals("ok\n".repeat(7) + "written: 3\n" +
                "[\"2023\",\"Revenue\",100,1]\n[\"2023\",\"Cost\",40,null]\n[\"2024\",\"Revenue\",150,null]\nrows: 3\n" +
                "[\"Revenue\",100]\nrows: 1", output)
    }

    @Test
    fun partitionedQueryReadsOnlyThePartitionsItsFilterHits() {
        // The first run stores the partitioned cube and closes; the server below reopens it from
        // disk.
        run(sales(partitionByYear = true))
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            assertEquals("[\"Revenue\",150]\nrows: 1",
                    server.execute("""query Sales {"select":["Account","Amount"],"filter":{"Year":["2024"]}}"""))
            val cube = server.workspace.getCubeWorkspace("Sales").metadata
            val builder = QueryBuilder(cube).apply { addFilter("Year", listOf("2024")) }
            // With Year = 2024 the matcher yields only the 2024 partition. Its remaining filter is
            // null because the partition key already settles the Year condition.
            val partitions = cube.partitionItems.createMatchPartitions(cube, builder.query.filter)
            val hit = mutableListOf<String>()
            while (partitions.next()) {
                hit += cube.partitionItems[partitions.current.partitionId].key
                assertNull(partitions.current.filter)
            }
            assertEquals(listOf("2024"), hit)
        }
    }

    @Test
    fun sandboxShowsItsRowsAndLeavesTheCubeUnchanged() {
        // The sandbox rows are laid over the stored ones: 2023 Revenue takes Amount 999 but keeps
        // its stored Qty 1, and 2024 Cost is a new fourth row. The plain query afterwards still
        // shows 100, 40 and 150, so the cube itself is unchanged.
        val output = run(sales() + listOf(
            """sandbox Sales {"rows":[{"Year":"2023","Account":"Revenue","Amount":999},{"Year":"2024","Account":"Cost","Amount":7}],"query":{"select":["Year","Account","Amount","Qty"],"filter":{"Year":["2023","2024"]}}}""",
            """query Sales {"select":["Amount"]}"""
        ))
        assertEquals("[\"2023\",\"Revenue\",999,1]\n[\"2023\",\"Cost\",40,null]\n[\"2024\",\"Revenue\",150,null]\n[\"2024\",\"Cost\",7,null]\nrows: 4\n" +
                "[100]\n[40]\n[150]\nrows: 3", output.substringAfter("written: 3\n"))
    }

    @Test
    fun errorsAreReportedAndTheNextLineRuns() {
        // drop(8) skips the seven "ok" lines and "written: 3". The six bad lines that follow are
        // an unknown Year member, an unknown dimension in a write and in a filter, cut-off JSON, a
        // write without rows, and a rollup line.
        val output = run(sales() + listOf(
            """write Sales [{"Year":"2025","Account":"Revenue","Amount":1}]""",
            """write Sales [{"Year":"2023","Region":"East","Account":"Revenue","Amount":1}]""",
            """query Sales {"filter":{"Region":["East"]}}""",
            """write Sales [{"Year":"2023",""",
            "write Sales",
            "rollup Sales",
            """query Sales {"select":["Amount"],"filter":{"Account":["Cost"]}}"""
        )).lines().drop(8)
        // Each bad line prints one line starting with "error: " and the loop goes on. The last
        // query still prints [40] and its row count.
        output.take(6).forEach { assertTrue(it.startsWith("error: "), it) }
        assertTrue("2025" in output[0] && "Region" in output[1] && "Region" in output[2], output.toString())
        assertEquals(listOf("[40]", "rows: 1"), output.drop(6))
        // The rejected rows were not written.
        assertEquals("[100]\n[40]\n[150]\nrows: 3", run(listOf("""query Sales {"select":["Amount"]}""")))
    }
}
