/*
 * Drives each function executor through OlapServer.execute with commands made of the word
 * function, a name, a cube and parameters. They run against a Sales cube that the sales helper
 * builds with metadata commands in a temporary workspace. Most executors reply with a JSON bag
 * whose result field holds another JSON document as text, so the result helper parses twice.
 * getCubeZipInfo and the list verb are checked on their raw replies. Each test opens its own
 * server, and sales closes it after the test body runs.
 */
package kd.bos.olapServer2.function

import java.io.File

import com.fasterxml.jackson.databind.JsonNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper

/** Each executor through the start's `function` verb and its registry. */
class FunctionExecutorsTest {
    /**
     * JUnit gives each test a fresh directory, so every test builds Sales in an empty workspace.
     */
    @TempDir
    lateinit var dir: File

    /** Sales with two agg shield rules, two data scopes, a valid data rule, a member with factors and one with a piecewise expression. */
    private fun <T> sales(action: (OlapServer) -> T): T = OlapServer(OlapWorkspace(dir.path)).use { server ->
        listOf(
            """{"metadataType":"Cube","action":"create","name":"Sales"}""",
            """{"metadataType":"Dimension","action":"create","ownerUniqueName":"Sales","name":"Year"}""",
            """{"metadataType":"Dimension","action":"create","ownerUniqueName":"Sales","name":"Account"}""",
            """{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Year","items":[{"type":"member","name":"2023"},{"type":"member","name":"2024"}]}""",
            """{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Revenue"},{"type":"member","name":"Cost"}]}""",
            """{"metadataType":"Measure","action":"create","ownerUniqueName":"Sales","name":"Amount"}""",
            """{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Profit","properties":{"storageType":"dynamicCalc"},"factors":[{"name":"Revenue","operator":"+"},{"name":"Cost","operator":"-"}]}]}""",
            """{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","name":"Margin","properties":{"storageType":"dynamicCalc"}}""",
            """{"metadataType":"PiecewiseExpression","action":"create","ownerUniqueName":"Sales.Account.Margin","items":[{"type":"piecewisePair","name":"p2023","priority":2,"scope":{"type":"blackWhiteScope.v1","name":"y","whites":[{"type":"sliceScope.v1","name":"w","slices":[{"name":"Year","values":["2023"]}]}]},"calcExpression":{"type":"aggLambda","factors":[{"name":"Revenue"}]}},{"type":"piecewisePair","name":"rest","priority":1,"calcExpression":{"type":"aggLambda","factors":[{"name":"Cost","operator":"-"}]}}]}""",
            """{"metadataType":"AggShieldRule","action":"create","ownerUniqueName":"Sales","items":[{"type":"aggShieldRuleBlackList","name":"NoYear","dimensions":["Year"]},{"type":"aggShieldRuleBlackList","name":"NoAccount","dimensions":["Account"]}]}""",
            """{"metadataType":"CubeDataScope","action":"create","ownerUniqueName":"Sales","items":[{"type":"sliceScope.v1","name":"S1","slices":[{"name":"Year","values":["2023"]}]},{"type":"blackWhiteScope.v1","name":"BW","blacks":[{"type":"discretePointScope.v1","name":"DP1","dimensions":["Year","Account"],"points":["2024,Cost"]}]}]}""",
            """{"metadataType":"ValidDataRule","action":"create","name":"V1","ownerUniqueName":"Sales","items":[{"type":"defaultValidSet","name":"s1","filters":[{"name":"Year","values":["2023"]}]}]}"""
        ).forEach { assertEquals("ok", server.execute("metadata Sales $it"), it) }
        // Every setup command above must reply ok, each failure naming its command; the body then
        // runs inside use, so the server closes even when an assertion throws.
        action(server)
    }

    /** Runs `function <name> Sales <parameters>` and reads the bag's "result" JSON. */
    private fun OlapServer.result(name: String, parameters: String = "{}"): JsonNode =
        JsonHelper.mapper.readTree(JsonHelper.mapper.readTree(execute("function $name Sales $parameters"))["result"].asText())

    @Test
    fun cubeZipInfoCountsTheRowsWritten() = sales { server ->
        assertEquals("written: 3", server.execute("""write Sales [{"Year":"2023","Account":"Revenue","Amount":1},{"Year":"2023","Account":"Cost","Amount":2},{"Year":"2024","Account":"Cost","Amount":3}]"""))
        // This reply is a flat JSON object of strings rather than a result bag: RowCount is 3
        // while SplitCount and UnZipSegmentCount stay 0.
        assertEquals("""{"SplitCount":"0","RowCount":"3","UnZipSegmentCount":"0","CompressionRatio":"0%"}""", server.execute("function getCubeZipInfo Sales {}"))
        // The list verb is expected to print six lines, as many as the function names this class
        // calls.
        assertEquals(6, server.execute("function list")!!.lines().size)
        // An unknown cube makes the call throw with a message that names it.
        assertTrue(server.runCatching { execute("function getCubeZipInfo Nope {}") }.exceptionOrNull()!!.message!!.contains("Nope"))
    }

    @Test
    fun aggShieldRulesAreTheCreatedOnes() = sales { server ->
        assertEquals(listOf("NoYear", "NoAccount"), server.result("getAggShieldRules").map { it["name"].asText() })
        // A blacklist rule's dimensions come back as an array of names.
        assertEquals("Account", server.result("getAggShieldRules")[1]["dimensions"][0].asText())
    }

    @Test
    fun cubeDataScopesAllOrByName() = sales { server ->
        assertEquals(listOf("S1", "BW"), server.result("getCubeDataScopes").map { it["name"].asText() })
        // The discrete point under BW's blacks keeps its text exactly as written.
        assertEquals("2024,Cost", server.result("getCubeDataScopes")[1]["blacks"][0]["points"][0].asText())
        // A name parameter narrows the reply to that one scope, still inside an array.
        val s1 = server.result("getCubeDataScopes", """{"name":"S1"}""")
        assertEquals(1, s1.size())
        // Slice values given under values come back under members.
        assertEquals("2023", s1[0]["slices"][0]["members"][0].asText())
    }

    @Test
    fun validDataRulesAreTheCreatedOnes() = sales { server ->
        val rules = server.result("getValidDataRules")
        assertEquals("V1", rules.single()["name"].asText())
        // The rule's filters come back nested as validSets, then filterItems, each naming its
        // dimension.
        assertEquals("Year", rules[0]["validSets"][0]["filterItems"][0]["dimension"].asText())
    }

    @Test
    fun factorsOfADimensionOrOneMember() = sales { server ->
        val all = server.result("getFactors", """{"path":"Account"}""")
        // A dimension path lists every member in creation order, calculated ones included.
        assertEquals(listOf("Revenue", "Cost", "Profit", "Margin"), all.map { it["name"].asText() })
        val profit = server.result("getFactors", """{"path":"Account.Profit"}""").single()
        assertEquals("dynamicCalc", profit["storageType"].asText())
        // The factor sign comes back under oper, so Profit reads as Revenue plus and Cost minus.
        assertEquals(listOf("Revenue+", "Cost-"), profit["factors"].map { it["name"].asText() + it["oper"].asText() })
        // An unknown member under a known dimension yields an empty array, while an unknown
        // dimension makes the call fail.
        assertEquals(0, server.result("getFactors", """{"path":"Account.Nope"}""").size())
        assertTrue(server.runCatching { execute("""function getFactors Sales {"path":"Nope"}""") }.isFailure)
    }

    @Test
    fun factorsV2CarryTheCalcExpression() = sales { server ->
        val all = server.result("getFactorsV2", """{"path":"Account"}""")
        // In creation order index 2 is Profit, and its factors are returned as an aggLambda
        // expression.
        assertEquals("aggLambda", all[2]["calcExpression"]["type"].asText())
        // Revenue has no expression; get returns null only when the key is absent, so the key is
        // left out rather than written as JSON null.
        assertTrue(all[0]["calcExpression"] == null)
        val margin = server.result("getFactorsV2", """{"path":"Account.Margin"}""").single()["calcExpression"]
        // Margin's piecewise pairs come back under expressions in the order they were given.
        assertEquals(listOf("p2023", "rest"), margin["expressions"].map { it["name"].asText() })
        // Inside the pairs the sign keeps the key operator, unlike the oper key that getFactors
        // uses.
        assertEquals("-", margin["expressions"][1]["calcExpression"]["factors"][0]["operator"].asText())
    }
}
