/*
 * Runs each kind of metadata command through OlapServer.execute as metadata Sales followed by
 * JSON, on a temporary workspace. It then checks the cube metadata, query results and the saved
 * cube.json. A server is opened with open and closed by use; tests that close and reopen check
 * what was saved, since only the directory carries state between servers. metadata asserts an ok
 * reply for each command in turn, fails asserts that a command throws, and createSales builds the
 * base cube and can write rows. Several failing cases also check that a refused command leaves
 * earlier state in place.
 */
package kd.bos.olapServer2.metadata

import java.io.File
import java.nio.file.Path

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * Each metadata job through the start, on a cube Sales(Year: 2023, 2024; Account: Revenue, Cost;
 * measure Amount).
 */
class MetadataCommandsTest {
    /**
     * Each test gets its own directory, so every test starts from an empty workspace.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Every call opens a new server over the same directory, so a second open sees only what the
     * first one saved.
     */
    private fun open() = OlapServer(OlapWorkspace(dir.toString()))

    /**
     * Commands run in order, and the first reply other than ok fails the test with that command as
     * the message.
     */
    private fun OlapServer.metadata(vararg commands: String) = commands.forEach { assertEquals("ok", execute("metadata Sales $it"), it) }

    /**
     * Any exception counts; the test checks neither its type nor its message.
     */
    private fun OlapServer.fails(command: String) = assertThrows(Exception::class.java) { execute("metadata Sales $command") }

    /**
     * Read afresh on each call, so tests see the metadata left by the latest command instead of an
     * old reference.
     */
    private fun OlapServer.cube() = workspace.getCubeWorkspace("Sales").metadata

    private fun OlapServer.createSales(rows: String? = null) {
        metadata("""{"metadataType":"Cube","action":"create","name":"Sales"}""",
                """{"metadataType":"Dimension","action":"create","name":"Year","ownerUniqueName":"Sales"}""",
                """{"metadataType":"Dimension","action":"create","name":"Account","ownerUniqueName":"Sales"}""",
                """{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Year","items":[{"type":"member","name":"2023"},{"type":"member","name":"2024"}]}""",
                """{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Revenue"},{"type":"member","name":"Cost"}]}""",
                """{"metadataType":"Measure","action":"create","name":"Amount","ownerUniqueName":"Sales"}""")
        // The write reply is not checked here.
        if (rows != null) execute("write Sales $rows")
    }

    /**
     * Totals used below: Revenue 150 (100 in 2023, 50 in 2024), Cost 7, and 2024 Revenue less Cost
     * is 43.
     */
    private val rows = """[{"Year":"2023","Account":"Revenue","Amount":100},{"Year":"2024","Account":"Revenue","Amount":50},{"Year":"2024","Account":"Cost","Amount":7}]"""

    /**
     * Compared as exact text, so key order and member order in the saved file matter.
     */
    private fun cubeJson() = File(dir.toFile(), "Sales/cube.json").readText()

    @Test
    fun createCubeIsSavedAndReloaded() {
        open().use { it.createSales() }
        // Keys are written in alphabetical order and members in creation order.
        assertEquals("""{"dimensions":[{"members":[{"name":"2023"},{"name":"2024"}],"name":"Year"},{"members":[{"name":"Revenue"},{"name":"Cost"}],"name":"Account"}],"measures":[{"name":"Amount"}],"name":"Sales"}""", cubeJson())
        open().use { server ->
            assertEquals(listOf("Year", "Account"), server.cube().dimensions.map { it.name })
            // The lowercase name still finds Account, and realCount counts the two created
            // members.
            assertEquals(2, server.cube().dimensions["account"].members.realCount)
        }
    }

    @Test
    fun alterRepairAndDropCube() {
        open().use { server ->
            server.createSales(rows)
            // Alter sets the caption, then repair runs on a cube that already holds rows.
            server.metadata("""{"metadataType":"Cube","action":"alter","name":"Sales","ownerUniqueName":"Sales","properties":{"caption":"Sales 2024"}}""",
                    """{"metadataType":"Cube","action":"repair","name":"Sales","ownerUniqueName":"Sales"}""")
        }
        open().use { server ->
            assertEquals("Sales 2024", server.cube().caption)
            // After repair and a reopen all three rows remain; the reply ends with a rows line.
            assertEquals("rows: 3", server.execute("""query Sales {"select":["Amount"]}""")!!.lines().last())
            server.metadata("""{"metadataType":"Cube","action":"drop","name":"Sales","ownerUniqueName":"Sales"}""")
            // Dropping the cube removes its folder from the workspace directory.
            assertFalse(File(dir.toFile(), "Sales").exists())
        }
        // A reopened workspace finds no cube.
        open().use { assertTrue(it.workspace.cubeWorkspaces.isEmpty()) }
    }

    @Test
    fun createAndDropDimensionOnACubeWithRows() {
        open().use { server ->
            server.createSales(rows)
            // Adding a dimension to a cube with rows fails without a default member; with North as
            // the default, each existing row takes North.
            server.fails("""{"metadataType":"Dimension","action":"create","name":"Region","ownerUniqueName":"Sales"}""")
            server.metadata("""{"metadataType":"Dimension","action":"create","name":"Region","ownerUniqueName":"Sales","properties":{"defaultMember":"North"}}""",
                    """{"metadataType":"Dimension","action":"drop","name":"Year","ownerUniqueName":"Sales"}""")
            // Dropping Year merges rows that now share Region and Account: Revenue 100 and 50
            // become 150, and Cost stays 7.
            assertEquals("[\"North\",\"Revenue\",150]\n[\"North\",\"Cost\",7]\nrows: 2",
                    server.execute("""query Sales {"select":["Region","Account","Amount"]}"""))
        }
        // The dropped dimension is gone from cube.json, and Region holds only its default member.
        assertTrue(cubeJson().startsWith("""{"dimensions":[{"members":[{"name":"Revenue"},{"name":"Cost"}],"name":"Account"},{"members":[{"name":"North"}],"name":"Region"}]"""))
    }

    @Test
    fun partitionCommandMovesTheRows() {
        open().use { server ->
            server.createSales(rows)
            // Partitioning by Year and then adding Region leaves the order Account, Region, Year,
            // with Year last.
            server.metadata("""{"metadataType":"Partition","action":"create","ownerUniqueName":"Sales","properties":{"dimensions":"Year"}}""",
                    """{"metadataType":"Dimension","action":"create","name":"Region","ownerUniqueName":"Sales","properties":{"defaultMember":"North"}}""")
            assertTrue(server.cube().enabledPartition)
            assertEquals(listOf("Account", "Region", "Year"), server.cube().dimensions.map { it.name })
        }
        open().use { server ->
            assertTrue(server.cube().enabledPartition)
            // A reopened cube keeps the partition, and a query without select returns every
            // dimension in that order, then the measure.
            assertEquals("[\"Cost\",\"North\",\"2024\",7]\nrows: 1", server.execute("""query Sales {"filter":{"Account":["Cost"]}}"""))
            // Dropping the partition keeps all three rows.
            server.metadata("""{"metadataType":"Partition","action":"drop","ownerUniqueName":"Sales"}""")
            assertFalse(server.cube().enabledPartition)
            assertEquals("rows: 3", server.execute("""query Sales {"select":["Amount"]}""")!!.lines().last())
        }
    }

    @Test
    fun rebuildsCopyDynamicCalcAndStoredTotalsAsStored() {
        open().use { server ->
            server.createSales()
            // Profit is declared before any row is written, as Revenue less Cost, with the storage
            // type dynamicCalcAndStored.
            server.metadata("""{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Profit","properties":{"storageType":"dynamicCalcAndStored"},"factors":[{"name":"Revenue"},{"name":"Cost","operator":"-"}]}]}""")
            server.execute("write Sales $rows")
            // Partitioning rebuilds the cube; Profit still reads 100 for 2023, which has no Cost,
            // and 50 less 7, 43, for 2024.
            server.metadata("""{"metadataType":"Partition","action":"create","ownerUniqueName":"Sales","properties":{"dimensions":"Year"}}""")
            assertEquals("[\"2023\",100]\n[\"2024\",43]\nrows: 2", server.execute("""query Sales {"select":["Year","Amount"],"filter":{"Account":["Profit"]}}"""))
            // Dropping Year rebuilds again, and Profit comes back as a row of its own at 100 plus
            // 43, 143.
            server.metadata("""{"metadataType":"Dimension","action":"drop","name":"Year","ownerUniqueName":"Sales"}""")
            assertEquals("[\"Revenue\",150]\n[\"Profit\",143]\n[\"Cost\",7]\nrows: 3", server.execute("""query Sales {"select":["Account","Amount"]}"""))
        }
    }

    @Test
    fun createAlterAndDropMembers() {
        open().use { server ->
            server.createSales(rows)
            // Profit is created with factors, then renamed to Margin and made dynamicCalc in one
            // alter through newName.
            server.metadata("""{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Profit","factors":[{"name":"Revenue","operator":"+"},{"name":"Cost","operator":"-"}]}]}""",
                    """{"metadataType":"Member","action":"alter","ownerUniqueName":"Sales.Account","name":"Profit","properties":{"newName":"Margin","storageType":"dynamicCalc"}}""")
            // The new expression of an item is checked even when a later item changes nothing.
            server.fails("""{"metadataType":"Member","action":"alter","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Margin","factors":[{"name":"Margin"}]},{"type":"member","name":"Cost"}]}""")
            // Margin keeps its factors after the rename: 50 less 7 is 43 for 2024.
            assertEquals("[\"Margin\",43]\nrows: 1", server.execute("""query Sales {"select":["Account","Amount"],"filter":{"Year":["2024"],"Account":["Margin"]}}"""))
            // A member with rows cannot be dropped unless allowDropMemberWhenRowReferenced is set;
            // once it is dropped, its rows go with it, leaving only 2023 Revenue.
            server.fails("""{"metadataType":"Member","action":"drop","ownerUniqueName":"Sales.Year","name":"2024"}""")
            server.metadata("""{"metadataType":"Member","action":"drop","ownerUniqueName":"Sales.Year","name":"2024","allowDropMemberWhenRowReferenced":true}""")
            assertEquals("[\"2023\",\"Revenue\",100]\nrows: 1", server.execute("""query Sales {"select":["Year","Account","Amount"],"filter":{"Account":["Revenue","Cost"]}}"""))
        }
        open().use {
            // The drop and the storage type both survive a reopen.
            assertEquals(listOf("2023"), it.cube().dimensions["Year"].members.map { m -> m.name })
            assertEquals(MemberStorageTypes.DynamicCalc, it.cube().dimensions["Account"].members["Margin"].storageType)
        }
    }

    @Test
    fun createAlterAndDropMeasure() {
        open().use { server ->
            server.createSales()
            // Note is created nullable, then altered to the object data type, while Amount,
            // created without a type, is decimal.
            server.metadata("""{"metadataType":"Measure","action":"create","name":"Note","ownerUniqueName":"Sales","allowNull":true}""",
                    """{"metadataType":"Measure","action":"alter","name":"Note","ownerUniqueName":"Sales","dataType":"object"}""")
            assertEquals(OlapDataTypes.`object`, server.cube().measures["Note"].dataType)
            assertEquals(OlapDataTypes.decimal, server.cube().measures["Amount"].dataType)
            server.metadata("""{"metadataType":"Measure","action":"drop","name":"Note","ownerUniqueName":"Sales"}""")
        }
        // After the drop only Amount is left in the saved measures.
        assertTrue(cubeJson().endsWith(""""measures":[{"name":"Amount"}],"name":"Sales"}"""))
    }

    @Test
    fun aggFactors() {
        open().use { server ->
            server.createSales(rows)
            // Profit starts without factors; the factor given in lowercase resolves to Revenue,
            // and Cost is added with minus.
            server.metadata("""{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","name":"Profit","properties":{"storageType":"dynamicCalc"}}""",
                    """{"metadataType":"AggFactor","action":"create","ownerUniqueName":"Sales.Account.Profit","items":[{"type":"aggFactor","name":"revenue"},{"type":"aggFactor","name":"Cost","operator":"-"}]}""",
                    """{"metadataType":"AggFactor","action":"alter","ownerUniqueName":"Sales.Account.Profit","items":[{"type":"aggFactor","name":"Cost","operator":"+"}]}""")
            // The alter only flips the sign of Cost, so 2024 Profit is 50 plus 7, 57.
            assertEquals("[\"Profit\",57]\nrows: 1", server.execute("""query Sales {"select":["Account","Amount"],"filter":{"Year":["2024"],"Account":["Profit"]}}"""))
            // Dropping Cost leaves Revenue as the only saved factor, checked after the reopen.
            server.metadata("""{"metadataType":"AggFactor","action":"drop","ownerUniqueName":"Sales.Account.Profit","items":[{"type":"aggFactor","name":"Cost"}]}""")
        }
        open().use { server ->
            val expression = server.cube().dimensions["Account"].members["Profit"].tryGetOriginal() as AggExpressionUnit
            assertEquals(listOf("Revenue"), expression.factors.map { it.factor.name })
        }
    }

    @Test
    fun aggShieldRules() {
        open().use { server ->
            server.createSales()
            // Period is added with P01 and P02; Cost takes the blacklist rule NoYear, Year gains a
            // member All, and Revenue takes the partition rule Past, whose past periods are P01.
            server.metadata("""{"metadataType":"Dimension","action":"create","name":"Period","ownerUniqueName":"Sales"}""",
                    """{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Period","items":[{"type":"member","name":"P01"},{"type":"member","name":"P02"}]}""",
                    """{"metadataType":"AggShieldRule","action":"create","ownerUniqueName":"Sales","items":[{"type":"aggShieldRuleBlackList","name":"NoYear","dimensions":["Year"]},{"type":"aggShieldRuleDataPartition","name":"Past","pastPeriods":["P01"]}]}""",
                    """{"metadataType":"Member","action":"alter","ownerUniqueName":"Sales.Account","name":"Cost","properties":{"aggShieldRule":"NoYear"}}""",
                    """{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Year","name":"All"}""",
                    """{"metadataType":"Member","action":"alter","ownerUniqueName":"Sales.Account","name":"Revenue","properties":{"aggShieldRule":"Past"}}""")
            // Past lets Revenue of the past period P01 aggregate along Year only, and P02 not at all.
            server.execute("""write Sales [{"Year":"2023","Account":"Revenue","Period":"P01","Amount":1},{"Year":"2024","Account":"Revenue","Period":"P01","Amount":2},{"Year":"2024","Account":"Revenue","Period":"P02","Amount":4}]""")
            // compute fills All as 2023 plus 2024 along Year for Amount.
            assertEquals("ok", server.execute("""compute Sales {"mainDimName":"Year","mainMeaName":"Amount","expressionItems":[{"type":"aggExpression","expressLeft":"All","expressRight":[{"name":"2023","aggOprt":"+"},{"name":"2024","aggOprt":"+"}]}]}"""))
            // Only P01 gets a total, 1 plus 2; the P02 value 4 is not aggregated.
            assertEquals("[\"P01\",3]\nrows: 1", server.execute("""query Sales {"select":["Period","Amount"],"filter":{"Year":["All"]}}"""))
        }
        open().use { server ->
            val cube = server.cube()
            // After the reopen each rule, and Cost's masker, comes back with its own type.
            assertTrue(cube.aggRules["NoYear"] is BlackList)
            assertTrue(cube.aggRules["Past"] is GroupAndMultiRule)
            assertTrue(cube.dimensions["Account"].members["Cost"].aggShieldRuleMasker is BlackListAggShieldRuleMasker)
            // Revenue's rule is set to All, then Past is dropped.
            server.metadata("""{"metadataType":"Member","action":"alter","ownerUniqueName":"Sales.Account","name":"Revenue","properties":{"aggShieldRule":"All"}}""",
                    """{"metadataType":"AggShieldRule","action":"drop","ownerUniqueName":"Sales","items":[{"type":"aggShieldRuleDataPartition","name":"Past"}]}""")
            // 4 is expected here, although only NoYear is left of the two rules created above.
            assertEquals(4, server.cube().aggRules.count)
            // All again on a member stored with no rule changes nothing, so nothing is saved.
            val saved = server.cube()
            // The lowercase all is accepted as the same value.
            server.metadata("""{"metadataType":"Member","action":"alter","ownerUniqueName":"Sales.Account","name":"Revenue","properties":{"aggShieldRule":"all"}}""")
            assertSame(saved, server.cube())
        }
    }

    @Test
    fun validDataRules() {
        open().use { server ->
            server.createSales()
            // The valid set's filter resolves Year 2023 into the members of the single valid
            // filter.
            server.metadata("""{"metadataType":"ValidDataRule","action":"create","name":"V1","ownerUniqueName":"Sales","items":[{"type":"defaultValidSet","name":"s1","filters":[{"name":"Year","values":["2023"]}]}]}""")
            assertEquals(listOf("2023"), server.cube().validFilterCollection.single().members.map { it.name })
            // Alter replaces the set's filter, and the new member is what a reopen loads.
            server.metadata("""{"metadataType":"ValidDataRule","action":"alter","name":"V1","ownerUniqueName":"Sales","items":[{"type":"defaultValidSet","name":"s1","filters":[{"name":"Year","values":["2024"]}]}]}""")
        }
        open().use { server ->
            assertEquals(listOf("2024"), server.cube().validFilterCollection.single().members.map { it.name })
            server.metadata("""{"metadataType":"ValidDataRule","action":"drop","name":"V1","ownerUniqueName":"Sales"}""")
            // Drop by name leaves no valid data rules.
            assertEquals(0, server.cube().validDataRules.count)
        }
    }

    @Test
    fun piecewiseExpressions() {
        open().use { server ->
            server.createSales(rows)
            // Profit gets two pairs: p2023, with priority 2 and scoped to Year 2023, computes
            // Revenue; rest, with priority 1 and no scope, computes Revenue less Cost.
            server.metadata("""{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","name":"Profit","properties":{"storageType":"dynamicCalc"}}""",
                    """{"metadataType":"PiecewiseExpression","action":"create","ownerUniqueName":"Sales.Account.Profit","items":[{"type":"piecewisePair","name":"p2023","priority":2,"scope":{"type":"blackWhiteScope.v1","name":"y","whites":[{"type":"sliceScope.v1","name":"w","slices":[{"name":"Year","values":["2023"]}]}]},"calcExpression":{"type":"aggLambda","factors":[{"name":"Revenue"}]}},{"type":"piecewisePair","name":"rest","priority":1,"calcExpression":{"type":"aggLambda","factors":[{"name":"Revenue"},{"name":"Cost","operator":"-"}]}}]}""")
            // 2023 reads 100, and 2024 reads 50 less 7, 43, from rest.
            assertEquals("[\"2023\",100]\n[\"2024\",43]\nrows: 2", server.execute("""query Sales {"select":["Year","Amount"],"filter":{"Account":["Profit"]}}"""))
        }
        open().use { server ->
            val expression = server.cube().dimensions["Account"].members["Profit"].tryGetOriginal() as PiecewiseExpressionUnit
            // The pairs reload in the order they were given.
            assertEquals(listOf("p2023", "rest"), expression.expressions.map { it.name })
        }
    }

    @Test
    fun cubeDataScopes() {
        open().use { server ->
            server.createSales()
            // The second command's owner is the path Sales.BW.blacks.DP1, pointing into BW's
            // blacks at DP1.
            server.metadata("""{"metadataType":"CubeDataScope","action":"create","ownerUniqueName":"Sales","items":[{"type":"sliceScope.v1","name":"S1","slices":[{"name":"Year","values":["2023"]}]},{"type":"blackWhiteScope.v1","name":"BW","blacks":[{"type":"discretePointScope.v1","name":"DP1","dimensions":["Year","Account"],"points":["2024,Cost"]}]}]}""",
                    """{"metadataType":"CubeDataScope","action":"create","ownerUniqueName":"Sales.BW.blacks.DP1","items":[{"type":"discretePointScope.v1","name":"DP1","dimensions":["Year","Account"],"points":["2023,Cost"]}]}""")
        }
        open().use { server ->
            val cube = server.cube()
            val year = cube.dimensions["Year"]
            val cost = cube.dimensions["Account"].members["Cost"]
            assertTrue(cube.cubeDataScopes["S1"] is SliceScope)
            // S1 reloads as a slice scope containing 2023, and BW answers for Cost on Account.
            assertTrue(cube.cubeDataScopes["S1"].containsMember(year, year.members["2023"]))
            assertTrue(cube.cubeDataScopes["BW"].containsMember(cube.dimensions["Account"], cost))
            // Drop finds S1 by name, with empty slices.
            server.metadata("""{"metadataType":"CubeDataScope","action":"drop","ownerUniqueName":"Sales","items":[{"type":"sliceScope.v1","name":"S1","slices":[]}]}""")
            assertEquals(listOf("BW"), server.cube().cubeDataScopes.map { it.name })
            // Repair with BW and a new S2 leaves exactly those two; names are sorted before
            // comparing, so their order is not checked.
            server.metadata("""{"metadataType":"CubeDataScope","action":"repair","ownerUniqueName":"Sales","items":[{"type":"blackWhiteScope.v1","name":"BW","blacks":[]},{"type":"sliceScope.v1","name":"S2","slices":[{"name":"Account","values":["Cost"]}]}]}""")
            assertEquals(listOf("BW", "S2"), server.cube().cubeDataScopes.map { it.name }.sorted())
        }
    }

    @Test
    fun namesMustBeNewAndOwnersMustExist() {
        open().use { server ->
            server.createSales()
            // Each command below is refused: a repeated cube, a dimension named like the measure
            // in other case, a measure named like a dimension, a repeated member, a rename to
            // NULL, an owner dimension or member that does not exist, and a drop of an unknown
            // rule.
            server.fails("""{"metadataType":"Cube","action":"create","name":"Sales"}""")
            server.fails("""{"metadataType":"Dimension","action":"create","name":"amount","ownerUniqueName":"Sales"}""")
            server.fails("""{"metadataType":"Measure","action":"create","name":"Year","ownerUniqueName":"Sales"}""")
            server.fails("""{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Year","name":"2023"}""")
            server.fails("""{"metadataType":"Member","action":"alter","ownerUniqueName":"Sales.Year","name":"2024","properties":{"newName":"NULL"}}""")
            server.fails("""{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Region","name":"North"}""")
            server.fails("""{"metadataType":"AggFactor","action":"create","ownerUniqueName":"Sales.Account.Profit","items":[{"type":"aggFactor","name":"Revenue"}]}""")
            server.fails("""{"metadataType":"ValidDataRule","action":"drop","name":"V9","ownerUniqueName":"Sales"}""")
            // No refused command added a dimension.
            assertEquals(2, server.cube().dimensions.count)
        }
    }

    @Test
    fun aggFactorsRefuseCyclesAndRepeats() {
        open().use { server ->
            server.createSales()
            // A sums Revenue, and B sums A.
            server.metadata("""{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"A","properties":{"storageType":"dynamicCalc"},"factors":[{"name":"Revenue"}]},{"type":"member","name":"B","properties":{"storageType":"dynamicCalc"},"factors":[{"name":"A"}]}]}""")
            // Adding B to A would close the loop A, B, A.
            server.fails("""{"metadataType":"AggFactor","action":"create","ownerUniqueName":"Sales.Account.A","items":[{"type":"aggFactor","name":"B"}]}""")
            // A member cannot be its own factor.
            server.fails("""{"metadataType":"AggFactor","action":"create","ownerUniqueName":"Sales.Account.A","items":[{"type":"aggFactor","name":"A"}]}""")
            // A is already a factor of B, and the lowercase name is still refused as a repeat.
            server.fails("""{"metadataType":"AggFactor","action":"create","ownerUniqueName":"Sales.Account.B","items":[{"type":"aggFactor","name":"a"}]}""")
            // B still has its single factor after the refusals.
            assertEquals(1, (server.cube().dimensions["Account"].members["B"].tryGetOriginal() as AggExpressionUnit).factors.size)
        }
    }

    @Test
    fun piecewisePairsNeedDistinctPrioritiesAndAtMostTwenty() {
        open().use { server ->
            server.createSales()
            server.metadata("""{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","name":"Profit","properties":{"storageType":"dynamicCalc"}}""")
            // Builds one pair per priority, named p with its index, each summing Revenue.
            fun pairs(vararg priorities: Int) = priorities.mapIndexed { i, p -> """{"type":"piecewisePair","name":"p$i","priority":$p,"calcExpression":{"type":"aggLambda","factors":[{"name":"Revenue"}]}}""" }.joinToString(",")
            val command = """{"metadataType":"PiecewiseExpression","action":"create","ownerUniqueName":"Sales.Account.Profit","items":[%s]}"""
            // Repeated priorities, a negative priority and twenty-one pairs are refused; twenty
            // pairs with priorities 0 to 19 pass.
            server.fails(command.format(pairs(1, 1)))
            server.fails(command.format(pairs(-1)))
            server.fails(command.format(pairs(*IntArray(21) { it })))
            server.metadata(command.format(pairs(*IntArray(20) { it })))
        }
    }

    @Test
    fun dropsAreRefusedWhileReferenced() {
        open().use { server ->
            server.createSales(rows)
            // S1 names Year 2023, and V1 names Account Revenue.
            server.metadata("""{"metadataType":"CubeDataScope","action":"create","ownerUniqueName":"Sales","items":[{"type":"sliceScope.v1","name":"S1","slices":[{"name":"Year","values":["2023"]}]}]}""",
                    """{"metadataType":"ValidDataRule","action":"create","name":"V1","ownerUniqueName":"Sales","items":[{"type":"defaultValidSet","name":"s1","filters":[{"name":"Account","values":["Revenue"]}]}]}""")
            // Year is used by S1; 2023 stays refused even with allowDropMemberWhenRowReferenced,
            // and so does Revenue, which V1 uses.
            server.fails("""{"metadataType":"Dimension","action":"drop","name":"Year","ownerUniqueName":"Sales"}""")
            server.fails("""{"metadataType":"Member","action":"drop","ownerUniqueName":"Sales.Year","name":"2023","allowDropMemberWhenRowReferenced":true}""")
            server.fails("""{"metadataType":"Member","action":"drop","ownerUniqueName":"Sales.Account","name":"Revenue","allowDropMemberWhenRowReferenced":true}""")
            // Cost is named by neither S1 nor V1, but it has a 2024 row, and
            // allowDropMemberWithNullData does not let it be dropped.
            server.fails("""{"metadataType":"Member","action":"drop","ownerUniqueName":"Sales.Account","name":"Cost","allowDropMemberWithNullData":true}""")
            // All three rows remain after the refusals.
            assertEquals("rows: 3", server.execute("""query Sales {"select":["Amount"]}""")!!.lines().last())
        }
    }
}
