package kd.bos.olapServer2.query

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query

/**
 * Fills a Query: every filter added is ANDed into the query's filter; names are looked up in the
 * cube and fail when unknown.
 */
class QueryBuilder(private val cube: Cube) {
    val query: Query = Query(cube)

    fun addFilter(dimensionName: String, memberNames: List<String>) {
        val dimension = cube.dimensions[dimensionName]
        addFilter(dimension, *memberNames.map { dimension.members[it] }.toTypedArray())
    }

    fun addFilter(dimension: Dimension, vararg members: Member) {
        addFilter(listOf(DimensionFilter(dimension).also { it.members.addAll(members); it.freeze() }))
    }

    fun addFilter(filters: Collection<DimensionFilter>) {
        val root = query.filter as? AndFilter ?: AndFilter().also { query.filter = it }
        filters.forEach { root.add(it) }
    }

    /**
     * Selects the dimension or, failing that, the measure of that name; "__rowIndex__" selects the
     * row index.
     */
    fun addSelectField(name: String) {
        val dimension = cube.dimensions.tryGet(name)
        when {
            dimension != null -> query.dimensions.add(dimension)
            name.equals(IRowIndexSelectField.Name, true) -> query.includeRowIndexField = true
            else -> query.measures.add(cube.measures[name])
        }
    }
}
