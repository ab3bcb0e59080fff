/*
 * Tests that cube metadata created by metadata commands reads back from the saved tree unchanged
 * and keeps its ids, and that a member command with factors produces an aggregation builder. Each
 * test opens a workspace in a temporary folder and builds the Sales cube through run. It then
 * checks the result in three places: the live metadata, a CubeBuilder loaded from
 * Sales/metadata.json through XObjectSession, and the writer context's cubeBuilder.
 */
package kd.bos.olapServer2.metadata.builds

import java.nio.file.Path
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CubeBuilderTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Parses the JSON into a MetadataCommandInfo and executes it against the cube named "Sales".
     * The info is returned so a caller can see what the command wrote back into it.
     */
    private fun run(workspace: OlapWorkspace, json: String): MetadataCommandInfo {
        val info = JsonHelper.mapper.readValue(json, MetadataCommandInfo::class.java)
        MetadataCommandExecutor(info, workspace, "Sales").execute()
        return info
    }

    /**
     * For example, members("Sales.Year", "2023", "2024") gives a Member create command whose items
     * are {"type":"member","name":"2023"} and {"type":"member","name":"2024"}.
     */
    private fun members(owner: String, vararg names: String) =
        """{"metadataType":"Member","action":"create","ownerUniqueName":"$owner","items":[""" +
            names.joinToString(",") { """{"type":"member","name":"$it"}""" } + "]}"

    /**
     * Runs the commands in this order: the cube, then its two dimensions, then the members owned
     * by Sales.Year and Sales.Account, then the decimal measure Amount.
     */
    private fun createSales(workspace: OlapWorkspace) {
        run(workspace, """{"metadataType":"Cube","action":"create","name":"Sales"}""")
        for (dim in listOf("Year", "Account"))
            run(workspace, """{"metadataType":"Dimension","action":"create","ownerUniqueName":"Sales","name":"$dim"}""")
        run(workspace, members("Sales.Year", "2023", "2024"))
        run(workspace, members("Sales.Account", "Revenue", "Cost", "Profit"))
        run(workspace, """{"metadataType":"Measure","action":"create","ownerUniqueName":"Sales","name":"Amount","dataType":"decimal"}""")
    }

    @Test
    fun savedTreeKeepsItsIdsAndReadsBackToAnEqualCube() {
        OlapWorkspace(dir.toString()).use { workspace ->
            createSales(workspace)
            val cube = workspace.getCubeWorkspace("Sales").metadata
            val file = dir.resolve("Sales/metadata.json")
            val session = XObjectSession.open(file)
            // A cube built from the saved root must give the same JSON as the live metadata.
            assertEquals(cube.toJsonV1(), CubeBuilder(session.root).build().toJsonV1())
            // Gathers the ids of every dimension, member and measure; they must all be greater
            // than the cube's id and have no duplicates.
            val ids = cube.dimensions.flatMap { d -> d.members.map { it.xId } + d.xId } + cube.measures.map { it.xId }
            assertTrue(ids.all { it > cube.xId } && ids.toSet().size == ids.size)

            // A new object gets the next free id on save; the others keep theirs.
            val builder = CubeBuilder(session.root)
            builder.dimensions["Year"].members.add("2025")
            builder.repair()
            session.save(file)
            val again = CubeBuilder(XObjectSession.open(file).root).build()
            assertEquals(ids.max() + 1, again.dimensions["Year"].members["2025"].xId)
            // The existing Account members keep both their xId and their globalID, in the same
            // order.
            assertEquals(cube.dimensions["Account"].members.map { it.xId to it.globalID },
                again.dimensions["Account"].members.map { it.xId to it.globalID })
        }
    }

    @Test
    fun memberCommandWithFactorsGivesAggregationBuilder() {
        OlapWorkspace(dir.toString()).use { workspace ->
            createSales(workspace)
            // An alter that makes Profit a dynamicCalc member computed as Revenue plus and Cost
            // minus.
            val json = """{"metadataType":"Member","action":"alter","ownerUniqueName":"Sales.Account","items":[
                {"type":"member","name":"Profit","properties":{"storageType":"dynamicCalc"},
                 "factors":[{"name":"Revenue","operator":"+"},{"name":"Cost","operator":"-"}]}]}"""
            val info = run(workspace, json)
            // The command writes back to the same JSON it was read from.
            assertEquals(JsonHelper.mapper.readTree(json).path("items"), JsonHelper.mapper.readTree(info.toString()).path("items"))

            val cubeWorkspace = workspace.getCubeWorkspace("Sales")
            // In the builder form, the member carries the storage type and an
            // ExpressionUnitBuilder. The context is closed by use.
            cubeWorkspace.metadataStorage.createWriterContext().use { context ->
                val profit = context.cubeBuilder.dimensions["Account"].members["Profit"]
                assertEquals(MemberStorageTypes.DynamicCalc, profit.storageType)
                assertTrue(profit.calcExpression is ExpressionUnitBuilder)
            }
            // In the built metadata, the same member holds an AggExpressionUnit whose factors keep
            // their listed order, with "+" mapped to PLUS and "-" to SUBTRACT.
            val built = cubeWorkspace.metadata.dimensions["Account"].members["Profit"].tryGetOriginal() as AggExpressionUnit
            assertEquals(listOf("Revenue" to AggOperators.PLUS, "Cost" to AggOperators.SUBTRACT),
                built.factors.map { it.factor.name to it.operator })
        }
    }
}
