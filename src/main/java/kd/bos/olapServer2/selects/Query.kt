package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.models.Filter

/**
 * What to read: the dimensions and measures to select, an optional row index column, a row limit
 * (0 or less means none) and a filter (null means every row).
 */
class Query(val cube: Cube) {
    val dimensions: MutableList<Dimension> = mutableListOf()
    val measures: MutableList<Measure> = mutableListOf()
    var includeRowIndexField: Boolean = false
    var top: Int = 0
    var filter: Filter? = null
}
