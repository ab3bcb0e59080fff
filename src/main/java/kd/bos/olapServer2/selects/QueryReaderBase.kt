package kd.bos.olapServer2.selects

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * A reader whose fields show the full-cube key, the measures and the row index of the row that
 * moveNext() last found. Fields come in the order dimensions, measures, row index; top is applied
 * here.
 */
abstract class QueryReaderBase(protected val query: Query) : IQueryReader {
    /** The full-cube key of the current row; subclasses write into it. */
    protected val key = IntArray(query.cube.dimensions.count)
    protected val keys: IDimensionKeys = SimpleRowKey(query.cube, key)
    protected var rowIndex = -1L
    private var returned = 0

    /** Moves to the next row that matches the query's filter. */
    protected abstract fun moveNext(): Boolean

    protected abstract fun getMeasureValue(measure: Measure): Any?

    override val selectFields: SelectFieldCollection = SelectFieldCollection(
        query.dimensions.map { DimensionField(it) } + query.measures.map { MeasureField(it) } +
                (if (query.includeRowIndexField) listOf(RowIndexField()) else emptyList())
    )

    override fun next(): Boolean {
        if (query.top in 1..returned || !moveNext()) return false
        returned++
        return true
    }

    override fun close() {
    }

    private inner class DimensionField(override val dimension: Dimension) : IDimensionSelectField {
        override val name: String
            get() = dimension.name
        override val currentPosition: Int
            get() = key[dimension.position]
        override val current: Any?
            get() = dimension.members.getMemberByFixedNumber(currentPosition).name
    }

    private inner class MeasureField(override val measure: Measure) : IMeasureSelectField {
        override val name: String
            get() = measure.name
        override val value: Any?
            get() = getMeasureValue(measure)
        override val current: Any?
            get() = value
    }

    private inner class RowIndexField : IRowIndexSelectField {
        override val name: String
            get() = IRowIndexSelectField.Name
        override val rowIndex: Long
            get() = this@QueryReaderBase.rowIndex
        override val current: Long
            get() = rowIndex
    }
}
