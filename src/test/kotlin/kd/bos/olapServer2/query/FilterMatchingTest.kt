/*
 * Tests how query filters match row keys, how MatchModelOptimizer folds full and empty filters out
 * of And and Or containers, and how match bitmaps combine. sales sends metadata commands through
 * an OlapServer to build a two-dimension cube. The helpers then build dimension filters from
 * member names, row keys laid out by dimension position, and containers filled with child filters.
 * Filter tests call match on keys, optimizer tests compare the folded result by identity or type,
 * and bitmap tests check which shared instance or bit set each operation returns.
 */
package kd.bos.olapServer2.query

import java.nio.file.Path
import java.util.BitSet

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.match.AbstractMatchBitmap
import kd.bos.olapServer2.query.match.MatchBitmapType
import kd.bos.olapServer2.query.match.MatchModelOptimizer
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.EmptyFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.FullFilter
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

class FilterMatchingTest {
    @TempDir
    lateinit var dir: Path

    /** Sales(Year: 2023, 2024; Account: Revenue, Cost), created through the start. */
    private fun sales(): Cube = OlapServer(OlapWorkspace(dir.toString())).use { server ->
        listOf(
            """{"metadataType":"Cube","action":"create","name":"Sales"}""",
            """{"metadataType":"Dimension","action":"create","name":"Year","ownerUniqueName":"Sales"}""",
            """{"metadataType":"Dimension","action":"create","name":"Account","ownerUniqueName":"Sales"}""",
            """{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Year","items":[{"type":"member","name":"2023"},{"type":"member","name":"2024"}]}""",
            """{"metadataType":"Member","action":"create","ownerUniqueName":"Sales.Account","items":[{"type":"member","name":"Revenue"},{"type":"member","name":"Cost"}]}"""
        ).forEach { assertEquals("ok", server.execute("metadata Sales $it")) }
        // The server is closed when use ends, but the returned cube metadata is still used by
        // every test afterwards.
        server.workspace.getCubeWorkspace("Sales").metadata
    }

    /**
     * Adds each named member of the dimension to a new DimensionFilter. With no names the filter
     * matches no key, as the test shows.
     */
    private fun filter(cube: Cube, dimension: String, vararg members: String) =
            DimensionFilter(cube.dimensions[dimension]).also { f -> members.forEach { f.members.add(cube.dimensions[dimension].members[it]) } }

    /**
     * The key has one slot per dimension. Each slot is indexed by the dimension's position and
     * holds the member's position, so the slot order follows the dimension positions, not the
     * argument order.
     */
    private fun key(cube: Cube, year: String, account: String) = SimpleRowKey(cube, IntArray(2).also {
        it[cube.dimensions["Year"].position] = cube.dimensions["Year"].members[year].position
        it[cube.dimensions["Account"].position] = cube.dimensions["Account"].members[account].position
    })

    /**
     * Adds the children in order and returns the same container, still typed as T.
     */
    private fun <T : ContainerFilter> container(filter: T, vararg children: Filter) = filter.also { c -> children.forEach { c.add(it) } }

    @Test
    fun filtersMatchKeys() {
        val cube = sales()
        val revenue2024 = key(cube, "2024", "Revenue")
        val year2024 = filter(cube, "Year", "2024")
        val cost = filter(cube, "Account", "Cost")
        assertTrue(year2024.match(revenue2024))
        assertFalse(cost.match(revenue2024))
        assertFalse(filter(cube, "Year").match(revenue2024))
        // The key is on Revenue in 2024, so And fails on the Cost child while Or succeeds on the
        // Year child.
        assertFalse(container(AndFilter(), year2024, cost).match(revenue2024))
        assertTrue(container(OrFilter(), year2024, cost).match(revenue2024))
        // Empty containers constrain nothing.
        assertTrue(AndFilter().match(revenue2024))
        assertTrue(OrFilter().match(revenue2024))
        // Freezing makes the member set unmodifiable but leaves matching unchanged.
        year2024.freeze()
        assertTrue(year2024.match(revenue2024))
        assertThrows(UnsupportedOperationException::class.java) { year2024.members.clear() }
        // The clone is modifiable again, and add returns true because 2023 was not in it.
        assertTrue(year2024.cloneWithoutFrozen().members.add(cube.dimensions["Year"].members["2023"]))
        // A query's filters are ANDed.
        val query = QueryBuilder(cube).apply { addFilter("Year", listOf("2024")); addFilter("Account", listOf("Revenue", "Cost")) }.query
        assertTrue(query.filter!!.match(revenue2024))
        // The 2023 Revenue key passes the Account filter but fails the Year filter, so the ANDed
        // query rejects it.
        assertFalse(query.filter!!.match(key(cube, "2023", "Revenue")))
    }

    @Test
    fun optimizerFoldsFullAndEmptyFilters() {
        val cube = sales()
        val year = filter(cube, "Year", "2024")
        // A FullFilter inside an And drops out, and the single remaining child is returned as the
        // same instance.
        assertSame(year, MatchModelOptimizer(container(AndFilter(), FullFilter(), year)).optimize())
        // An EmptyFilter makes the whole And empty.
        assertTrue(MatchModelOptimizer(container(AndFilter(), year, EmptyFilter())).optimize() is EmptyFilter)
        assertTrue(MatchModelOptimizer(container(AndFilter(), FullFilter())).optimize() is FullFilter)
        assertTrue(MatchModelOptimizer(container(OrFilter(), year, FullFilter())).optimize() is FullFilter)
        // The nested And holding only an EmptyFilter folds to empty first, so the Or has only
        // empty children left and folds to empty too.
        assertTrue(MatchModelOptimizer(container(OrFilter(), EmptyFilter(), container(AndFilter(), EmptyFilter()))).optimize() is EmptyFilter)
        // An Or with no children folds to full, which agrees with the empty OrFilter matching
        // every key above.
        assertTrue(MatchModelOptimizer(OrFilter()).optimize() is FullFilter)
        // The EmptyFilter is dropped from the Or, leaving the Year and Account filters as its two
        // children.
        val both = MatchModelOptimizer(container(OrFilter(), year, EmptyFilter(), filter(cube, "Account", "Cost"))).optimize()
        assertEquals(2, (both as OrFilter).size)
    }

    @Test
    fun bitmapsCombineByKind() {
        // Builds a BitSet with the given bit indexes set.
        fun bits(vararg i: Int) = BitSet().also { b -> i.forEach { b.set(it) } }
        val match = AbstractMatchBitmap.create(bits(1, 2))
        val stored = AbstractMatchBitmap.createStoredFullBitmap(bits(5))
        // An empty BitSet yields the shared EmptyBitmap instance rather than a new object.
        assertSame(AbstractMatchBitmap.EmptyBitmap, AbstractMatchBitmap.create(BitSet()))
        // FullBitmap is the identity for and, absorbs under or, and EmptyBitmap is the identity
        // for or.
        assertSame(match, AbstractMatchBitmap.FullBitmap.and(match))
        assertSame(AbstractMatchBitmap.FullBitmap, match.or(AbstractMatchBitmap.FullBitmap))
        assertSame(match, AbstractMatchBitmap.EmptyBitmap.or(match))
        // The bit sets {1,2} and {3} share no bit, so and returns the shared EmptyBitmap.
        assertSame(AbstractMatchBitmap.EmptyBitmap, match.and(AbstractMatchBitmap.create(bits(3))))
        // {1,2} and {2,3} leave only bit 2 set.
        assertEquals(2, match.and(AbstractMatchBitmap.create(bits(2, 3))).nextSetBit(0))
        // A stored full bitmap and-ed with a match bitmap returns the match bitmap itself.
        assertSame(match, stored.and(match))
        val union = stored.or(match)
        assertEquals(MatchBitmapType.StoredFull, union.matchBitmapType)
        // Walks the union with nextSetBit until it returns -1, giving 1 and 2 from the match
        // bitmap and 5 from the stored one.
        assertEquals(listOf(1, 2, 5), generateSequence(union.nextSetBit(0)) { union.nextSetBit(it + 1) }.takeWhile { it >= 0 }.toList())
        assertTrue(AbstractMatchBitmap.FullBitmap.isMark(7))
        // FullBitmap marks any index, while the match bitmap marks only its bits 1 and 2.
        assertFalse(match.isMark(3))
    }
}
