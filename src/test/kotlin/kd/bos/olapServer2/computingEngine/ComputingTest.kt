/*
 * Runs the compute engine through server commands on a small Sales cube and checks the query text
 * it gives back. sales() builds the cube with four fixed rows, lets a test set Profit's storage
 * type or member 2023's properties, and hands the server to the test; compute() and query() wrap
 * the two commands. The last tests call lower-level pieces directly: the target key comparer,
 * DragonEngine's null arithmetic and the index sequence builder.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigDecimal
import java.nio.file.Path

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.OlapWorkspace

class ComputingTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Sales(Year: 2023, 2024, All, Diff; Account: Revenue, Cost, Profit, Total; measure Amount) with Revenue and Cost
     * written for 2023 (100, 40) and 2024 (70, 50). profit, when given, gives the storage type of Profit, computed
     * from Revenue - Cost.
     */
    private fun sales(profit: String? = null, year2023: String = "{}", run: (OlapServer) -> Unit) {
        // The server is closed by use as soon as the run callback returns.
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            val profitItem = if (profit == null) """{"type":"member","name":"Profit"}"""
            else """{"type":"member","name":"Profit","properties":{"storageType":"$profit"},"factors":[{"name":"Revenue","operator":"+"},{"name":"Cost","operator":"-"}]}"""
            listOf(
                """metadata Sales {"metadataType":"Cube","action":"create","name":"Sales"}""",
                """metadata Sales {"metadataType":"Dimension","action":"create","name":"Year","ownerUniqueName":"Sales"}""",
                """metadata Sales {"metadataType":"Dimension","action":"create","name":"Account","ownerUniqueName":"Sales"}""",
                """metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Year","items":[{"type":"member","name":"2023","properties":$year2023},{"type":"member","name":"2024"},{"type":"member","name":"All"},{"type":"member","name":"Diff"}]}""",
                """metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Revenue"},{"type":"member","name":"Cost"},$profitItem,{"type":"member","name":"Total"}]}""",
                """metadata Sales {"metadataType":"Measure","action":"create","name":"Amount","ownerUniqueName":"Sales"}"""
            ).forEach { assertEquals("ok", server.execute(it), it) }
            assertEquals("written: 4", server.execute("""write Sales [{"Year":"2023","Account":"Revenue","Amount":100},{"Year":"2023","Account":"Cost","Amount":40},{"Year":"2024","Account":"Revenue","Amount":70},{"Year":"2024","Account":"Cost","Amount":50}]"""))
            run(server)
        }
    }

    private fun compute(server: OlapServer, items: String) =
        server.execute("""compute Sales {"mainDimName":"Account","mainMeaName":"Amount","expressionItems":[$items]}""")

    private fun query(server: OlapServer, account: String) =
        server.execute("""query Sales {"select":["Year","Amount"],"filter":{"Account":["$account"]}}""")

    /**
     * Profit = Revenue - Cost for each year: 100 - 40 = 60 for 2023 and 70 - 50 = 20 for 2024.
     */
    private val profitAgg = """{"type":"aggExpression","expressLeft":"Profit","expressRight":[{"name":"Revenue","aggOprt":"+"},{"name":"Cost","aggOprt":"-"}]}"""

    @Test
    fun aggregationComputesProfitForEachYear() = sales { server ->
        val ratio = """{"type":"aggExpression","expressLeft":"Total","expressRight":[{"name":"Revenue","aggOprt":"+"},{"name":"Cost","aggOprt":"/"}]}"""
        assertEquals("ok", compute(server, "$profitAgg,$ratio"))
        assertEquals("[\"2023\",60]\n[\"2024\",20]\nrows: 2", query(server, "Profit"))
        assertEquals("[\"2023\",2.5]\n[\"2024\",1.4]\nrows: 2", query(server, "Total"))
    }

    @Test
    fun multiDimensionAggregationResetsExistingTargetsAndMultipliesSigns() = sales { server ->
        server.execute("""write Sales [{"Year":"2023","Account":"Profit","Amount":999},{"Year":"All","Account":"Revenue","Amount":5}]""")
        val axes = """{"type":"multiDimensionAggExpression","axes":[
            {"mainDimensionName":"Account","expressionItems":[$profitAgg],"fixedMembers":["Revenue","Cost"]},
            {"mainDimensionName":"Year","expressionItems":[
              {"type":"aggExpression","expressLeft":"All","expressRight":[{"name":"2023","aggOprt":"+"},{"name":"2024","aggOprt":"+"}]},
              {"type":"aggExpression","expressLeft":"Diff","expressRight":[{"name":"2024","aggOprt":"+"},{"name":"2023","aggOprt":"-"}]}],
             "fixedMembers":["2023","2024"]}]}""".replace(Regex("\\s*\n\\s*"), "")
        assertEquals("ok", compute(server, axes))
        // The signs of the two axes multiply: All Profit is 60 + 20 = 80 and Diff Profit is 20 -
        // 60 = -40; All Revenue is 100 + 70 = 170 and Diff Revenue is 70 - 100 = -30.
        assertEquals("[\"2023\",60]\n[\"All\",80]\n[\"Diff\",-40]\n[\"2024\",20]\nrows: 4", query(server, "Profit"))
        assertEquals("[\"2023\",100]\n[\"2024\",70]\n[\"All\",170]\n[\"Diff\",-30]\nrows: 4", query(server, "Revenue"))
    }

    @Test
    fun jsAndDragonLambdasComputeArithmeticOverCells() = sales { server ->
        assertEquals("ok", compute(server, """{"type":"jsLambda","expressLeft":"Total","expression":"Revenue * 2"}"""))
        assertEquals("[\"2023\",200]\n[\"2024\",140]\nrows: 2", query(server, "Total"))
        // The dragon expression overwrites Total: 100 - 40 * 2 = 20 and 70 - 50 * 2 = -30.
        assertEquals("ok", compute(server, """{"type":"dragonLambda","expressLeft":"Account.Total","expression":"Account.Revenue - (Cost) * 2"}"""))
        assertEquals("[\"2023\",20]\n[\"2024\",-30]\nrows: 2", query(server, "Total"))
    }

    @Test
    fun dynamicCalcMemberIsComputedOnRead() = sales("dynamicCalc") { server ->
        assertEquals("[\"2023\",60]\n[\"2024\",20]\nrows: 2", query(server, "Profit"))
    }

    @Test
    fun dynamicCalcQueryReadsDynamicCalcAndStoredCellsAsStored() = sales("dynamicCalcAndStored") { server ->
        assertEquals("ok", server.execute("""metadata Sales {"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Twice","properties":{"storageType":"dynamicCalc"},"factors":[{"name":"Profit"},{"name":"Revenue"}]}]}"""))
        assertEquals("[\"2023\",\"Twice\",160]\n[\"2023\",\"Profit\",60]\n[\"2024\",\"Twice\",90]\n[\"2024\",\"Profit\",20]\nrows: 4",
            server.execute("""query Sales {"select":["Year","Account","Amount"],"filter":{"Account":["Profit","Twice"]}}"""))
    }

    @Test
    fun badExpressionsFail() = sales { server ->
        assertThrows<RuntimeException> { compute(server, """{"type":"jsLambda","expressLeft":"Total","expression":"Revenue * Foo"}""") }
        val e = assertThrows<IllegalArgumentException> { compute(server, """{"type":"dragonLambda","expressLeft":"Total","expression":"Revenue *"}""") }
        assertTrue(e.message!!.startsWith("missing operand"))
        assertEquals("rows: 0", query(server, "Total"))
    }

    @Test
    fun shieldRuleKeepsTargetFromAggregating() = sales(year2023 = """{"aggShieldRule":"None"}""") { server ->
        assertEquals("ok", compute(server, profitAgg))
        assertEquals("[\"2024\",20]\nrows: 1", query(server, "Profit"))
    }

    @Test
    fun targetKeyComparerComparesOnlyItsDimensions() {
        // Only dimension 1 is compared, so keys (0, 5) and (3, 5) are equal and hash alike, while
        // (0, 6) differs.
        val comparer = TargetKeyEqualityComparer(intArrayOf(1), emptyArray())
        val a = IntArrayDimensionKeys(intArrayOf(0, 5))
        assertTrue(comparer.equals(a, IntArrayDimensionKeys(intArrayOf(3, 5))))
        assertFalse(comparer.equals(a, IntArrayDimensionKeys(intArrayOf(0, 6))))
        assertEquals(comparer.getHashCode(a), comparer.getHashCode(IntArrayDimensionKeys(intArrayOf(3, 5))))
    }

    @Test
    fun dragonEngineTreatsEmptyAsNothing() {
        // Null counts as nothing: null + 3 is 3, null + undefined is null, null - 2 is -2, and a
        // zero divisor gives null instead of throwing.
        assertEquals(BigDecimal(3), DragonEngine.add(null, 3))
        assertNull(DragonEngine.add(null, undefined))
        assertEquals(BigDecimal(-2), DragonEngine.sub(null, BigDecimal(2)))
        // 0.00 counts as the default value even though its scale is 2.
        assertTrue(DragonEngine.isDefaultValue(BigDecimal("0.00")))
        assertNull(DragonEngine.divide(BigDecimal.ONE, BigDecimal.ZERO))
    }

    @Test
    fun sequenceBuilderVariesTheLastIndexFastest() {
        val target = IntArray(2)
        val builder = IntArraySequenceBuilder(target)
        // Slot 0 takes the range 0 to 1 and slot 1 the values 7 and 9; the last slot varies
        // fastest, which gives four combinations.
        builder.setRangeValue(0, 0, 1)
        builder.setArrayValue(1, intArrayOf(7, 9))
        val itr = builder.build()
        val seen = ArrayList<List<Int>>()
        while (itr.next()) seen.add(target.toList())
        assertEquals(listOf(listOf(0, 7), listOf(0, 9), listOf(1, 7), listOf(1, 9)), seen)
        // A range from 0 down to -1 is empty, so the whole sequence yields nothing.
        builder.setRangeValue(0, 0, -1)
        assertFalse(builder.build().next())
    }
}
