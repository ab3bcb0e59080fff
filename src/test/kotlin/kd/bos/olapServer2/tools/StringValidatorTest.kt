package kd.bos.olapServer2.tools

import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.OlapWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class StringValidatorTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun ownerNamesSplitByTypeAndNameExistingObjects() {
        OlapServer(OlapWorkspace(dir.toString())).use { server ->
            listOf("""{"metadataType":"Cube","action":"create","name":"Sales"}""",
                """{"metadataType":"Dimension","action":"create","name":"Account","ownerUniqueName":"Sales"}""",
                """{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"a.b"}]}""")
                .forEach { assertEquals("ok", server.execute("metadata Sales $it")) }
            val cube = server.workspace.getCubeWorkspace("Sales").metadata

            assertEquals(listOf("Sales"), StringValidator.validateOwnerUniqueName(cube, "Sales", MetadataTypes.Measure))
            assertEquals(listOf("sales", "Account"), StringValidator.validateOwnerUniqueName(cube, "sales.Account", MetadataTypes.Member))
            assertEquals(listOf("Sales", "Account", "a.b"), StringValidator.validateOwnerUniqueName(cube, "Sales.Account.a.b", MetadataTypes.PiecewiseExpression))
            assertEquals(listOf("Sales", "R", "blacks", "P"), StringValidator.validateOwnerUniqueName(cube, "Sales.R.blacks.P", MetadataTypes.CubeDataScope))
            for ((owner, type) in listOf("Other" to MetadataTypes.Measure, "Sales.Account" to MetadataTypes.Measure,
                    "Sales" to MetadataTypes.Member, "Sales.Year" to MetadataTypes.Member,
                    "Sales.Account.c" to MetadataTypes.PiecewiseExpression, "Sales.R" to MetadataTypes.CubeDataScope)) {
                assertThrows<IllegalArgumentException>(owner) { StringValidator.validateOwnerUniqueName(cube, owner, type) }
            }
        }
    }

    @Test
    fun namesMayNotBeBlankOrHoldTheSeparator() {
        StringValidator.validate("Sales 2024")
        StringValidator.validateMember("1.5")
        for (name in listOf("", " ", "a.b", "a/b", "a\tb")) {
            assertThrows<IllegalArgumentException>(name) { StringValidator.validate(name) }
        }
        assertThrows<IllegalArgumentException> { StringValidator.validateMember(" ") }
    }
}
