/*
 * Checks storage rules of the Sales cube through the server's commands and the cube workspace's
 * writers. Covered are updates that keep measures left out, dynamicCalcAndStored totals, a new
 * dimension's default member on old rows, and partition placement with per-partition row indexes.
 * It also checks that rows written by a calculation are counted and that repartitioning keeps
 * rows. Each test opens a server on a temporary folder. Tests that close it and open a second
 * server on the same folder check what was persisted. Writers are forced before they close.
 */
package kd.bos.olapServer2.storages

import java.io.File
import java.math.BigDecimal
import java.nio.file.Path

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.server.OlapServer

class StorageRulesTest {
    @TempDir
    lateinit var dir: Path

    /** A cube Sales(Year: 2023, 2024; Account: Revenue, Cost; measures Amount, Qty), created through the start. */
    private fun createSales(server: OlapServer, partitionByYear: Boolean) {
        val lines = mutableListOf(
            """metadata Sales {"metadataType":"Cube","action":"create","name":"Sales"}""",
            """metadata Sales {"metadataType":"Dimension","action":"create","name":"Year","ownerUniqueName":"Sales"}""",
            """metadata Sales {"metadataType":"Dimension","action":"create","name":"Account","ownerUniqueName":"Sales"}""",
            """metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Year","items":[{"type":"member","name":"2023"},{"type":"member","name":"2024"}]}""",
            """metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Revenue"},{"type":"member","name":"Cost"}]}""",
            """metadata Sales {"metadataType":"Measure","action":"create","name":"Amount","ownerUniqueName":"Sales"}""",
            """metadata Sales {"metadataType":"Measure","action":"create","name":"Qty","ownerUniqueName":"Sales"}"""
        )
        if (partitionByYear) lines += """metadata Sales {"metadataType":"Partition","action":"create","ownerUniqueName":"Sales","properties":{"dimensions":"Year"}}"""
        // The command is passed as the assertion message, so a failure names the line that did not
        // print "ok".
        lines.forEach { assertEquals("ok", server.execute(it), it) }
    }

    /**
     * Builds a row from member names by looking up dimension and member positions. With amount
     * null, Amount stays unset and the row carries only its keys.
     */
    private fun row(cubeWorkspace: CubeWorkspace, year: String, account: String, amount: Int?): InputRow {
        val cube = cubeWorkspace.metadata
        return InputRow(cube).apply {
            setDimensionValue(cube.dimensions["Year"].position, cube.dimensions["Year"].members[year].position)
            setDimensionValue(cube.dimensions["Account"].position, cube.dimensions["Account"].members[account].position)
            if (amount != null) setMeasureValue(cube.measures["Amount"].position, BigDecimal(amount))
        }
    }

    @Test
    fun updateKeepsMeasuresNotGivenAndSurvivesRestart() {
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            createSales(server, false)
            // The second write gives only Amount, so the stored Qty 2 is kept, as the query after
            // the restart shows.
            assertEquals("written: 1", server.execute("""write Sales [{"Year":"2023","Account":"Revenue","Amount":100,"Qty":2}]"""))
            assertEquals("written: 1", server.execute("""write Sales [{"Year":"2023","Account":"Revenue","Amount":150}]"""))
            val cubeWorkspace = server.workspace.getCubeWorkspace("Sales")
            cubeWorkspace.createWriter(null).use { writer ->
                assertFalse(writer.addOrUpdate(row(cubeWorkspace, "2023", "Revenue", null)))
                assertTrue(writer.addOrUpdate(row(cubeWorkspace, "2024", "Cost", 7)))
                writer.force()
            }
        }
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            assertEquals("[\"2023\",\"Revenue\",150,2]\n[\"2024\",\"Cost\",7,null]\nrows: 2",
                    server.execute("""query Sales {"select":["Year","Account","Amount","Qty"]}"""))
        }
    }

    @Test
    fun dynamicCalcAndStoredMemberKeepsItsAggregateOnWrites() {
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            createSales(server, false)
            // Profit is stored as Revenue minus Cost; after the first write below it is 100 - 30 =
            // 70.
            assertEquals("ok", server.execute("""metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Profit","properties":{"storageType":"dynamicCalcAndStored"},"factors":[{"name":"Revenue","operator":"+"},{"name":"Cost","operator":"-"}]}]}"""))
            server.execute("""write Sales [{"Year":"2023","Account":"Revenue","Amount":100},{"Year":"2023","Account":"Cost","Amount":30}]""")
            // The second update leaves Amount out and adds no Amount change to the total.
            server.execute("""write Sales [{"Year":"2023","Account":"Cost","Amount":40},{"Year":"2023","Account":"Revenue","Qty":5}]""")
            // Cost becomes 40 and Revenue keeps Amount 100, so Profit is 100 - 40 = 60.
            assertEquals("[60]\nrows: 1", server.execute("""query Sales {"select":["Amount"],"filter":{"Account":["Profit"]}}"""))
        }
    }

    @Test
    fun newDimensionGivesExistingRowsItsDefaultMember() {
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            createSales(server, false)
            server.execute("""write Sales [{"Year":"2023","Account":"Revenue","Amount":100}]""")
            // Region is added after a row already exists; that row takes the default member All.
            assertEquals("ok", server.execute("""metadata Sales {"metadataType":"Dimension","action":"create","name":"Region","ownerUniqueName":"Sales","properties":{"defaultMember":"All"}}"""))
        }
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            assertEquals("[\"2023\",\"Revenue\",\"All\",100,null]\nrows: 1", server.execute("query Sales {}"))
        }
    }

    @Test
    fun partitionedRowsLandInTheirPartitionAndKeepTheirIndex() {
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            createSales(server, true)
            val cubeWorkspace = server.workspace.getCubeWorkspace("Sales")
            val cube = cubeWorkspace.metadata
            assertTrue(cube.enabledPartition)
            val rows = listOf(row(cubeWorkspace, "2023", "Revenue", 1), row(cubeWorkspace, "2024", "Revenue", 2), row(cubeWorkspace, "2024", "Cost", 3))
            cubeWorkspace.createWriter(null).use { writer ->
                rows.forEach { assertTrue(writer.addOrUpdate(it)) }
                writer.force()
                // The row index holds the partition position and a row index within that
                // partition.
                val indexes = rows.map { writer.getKeyIndex(it.keys) }
                val partitions = indexes.map { RowIndexUtil.getPartitionPosition(it) }
                // The two 2024 rows share a partition and the 2023 row is in another one.
                assertEquals(partitions[1], partitions[2])
                assertTrue(partitions[0] != partitions[1])
                // Each partition numbers its rows from 0, so the rows get 0, 0 and 1.
                assertEquals(listOf(0L, 0L, 1L), indexes.map { RowIndexUtil.getPartitionRowIndex(it) })
                val key2024 = cube.partitionItems[partitions[1]].key
                // Each partition is stored in a folder named by its key under the cube's folder.
                assertTrue(File(File(dir.toFile(), "Sales"), key2024).isDirectory)
                // A key that was never written gives -1.
                assertEquals(-1L, writer.getKeyIndex(row(cubeWorkspace, "2023", "Cost", null).keys))
            }
            // The row count is 3, summed over both partitions.
            assertEquals(3L, cubeWorkspace.rowCount)
            assertEquals("[\"2024\",\"Cost\",3]\nrows: 1",
                    server.execute("""query Sales {"select":["Year","Account","Amount"],"filter":{"Year":["2024"],"Account":["Cost"]}}"""))
        }
    }

    @Test
    fun rowsAddedByACalculationAreCounted() {
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            createSales(server, true)
            val cubeWorkspace = server.workspace.getCubeWorkspace("Sales")
            val row = row(cubeWorkspace, "2023", "Cost", 5)
            // collect runs the block and pairs its result with the statistics; .second takes the
            // statistics.
            val stat = StandardCommandStatistics.collect {
                cubeWorkspace.createWriter(null).use { writer ->
                    writer.add4Calc(row.keys, row.values)
                    writer.force()
                }
            }.second
            // The single row written by add4Calc counts as one write.
            assertEquals(1L, stat.values[CommandStatisticsItem.writeCount])
        }
    }

    @Test
    fun cubePartitionedByEveryDimensionKeepsItsRowsAfterRestart() {
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            createSales(server, false)
            server.execute("""write Sales [{"Year":"2023","Account":"Revenue","Amount":1},{"Year":"2024","Account":"Cost","Amount":2}]""")
            // Partitioning by both dimensions is set up after the two rows were written. The query
            // after the restart shows both rows kept.
            assertEquals("ok", server.execute("""metadata Sales {"metadataType":"Partition","action":"create","ownerUniqueName":"Sales","properties":{"dimensions":"Year,Account"}}"""))
        }
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            assertEquals("[\"2023\",\"Revenue\",1]\n[\"2024\",\"Cost\",2]\nrows: 2", server.execute("""query Sales {"select":["Year","Account","Amount"]}"""))
        }
    }
}
