/*
 * Streams every real row that passes the query filter, overlaying the sandbox value where the
 * sandbox has the same key. It marks which sandbox rows were used that way, then streams the
 * remaining sandbox rows that pass the filter. Both phases write into the same key and rowIndex of
 * the base reader.
 */
package kd.bos.olapServer2.query.sandboxs

import java.util.BitSet
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.QueryReaderBase
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.sandboxs.SandboxInputRowList

/**
 * Reads the real cube with the sandbox's values laid over its first measure, then the rows that
 * exist only in the sandbox (their other measures are null and their indexes negative).
 */
class SandboxQuerySession(
    private val query: Query,
    private val realCubeWorkspace: CubeWorkspace,
    private val isParallel: Boolean,
    private val sandboxList: SandboxInputRowList
) : IQuerySession {
    /**
     * The inner query selects every cube dimension and the row index, whatever the outer query
     * selects, so each real row's full key can be looked up in the sandbox list.
     */
    private val realSession = realCubeWorkspace.createQuerySession(Query(query.cube).also {
        it.dimensions.addAll(query.cube.dimensions)
        it.measures.addAll(query.measures)
        it.includeRowIndexField = true
        it.filter = query.filter
    }, isParallel)

    override fun createReader(): IQueryReader = Reader()

    override fun close() {
        realSession.close()
    }

    private inner class Reader : QueryReaderBase(query) {
        private val realReader = realSession.createReader()
        private val dimensionFields = realReader.selectFields.filterIsInstance<IDimensionSelectField>()
        /**
         * Keyed by measure position so that getMeasureValue can find a measure's field directly.
         */
        private val measureFields = realReader.selectFields.filterIsInstance<IMeasureSelectField>().associateBy { it.measure.position }
        /**
         * The cast relies on includeRowIndexField being set on the inner query.
         */
        private val rowIndexField = realReader.selectFields[IRowIndexSelectField.Name] as IRowIndexSelectField
        private val sandboxCount = sandboxList.rowCount.toInt()
        /**
         * A set bit is a sandbox row already returned together with a real row, which the second
         * phase must skip.
         */
        private val overlaid = BitSet()
        private var realDone = false
        private var sandboxRow = -1
        /**
         * The undefined sentinel tells "no sandbox value" apart from a sandbox value that is null.
         */
        private var overlay: Any? = undefined

        override fun moveNext(): Boolean {
            if (!realDone) {
                if (realReader.next()) {
                    dimensionFields.forEach { key[it.dimension.position] = it.currentPosition }
                    rowIndex = rowIndexField.rowIndex
                    val row = sandboxList.getRowIndex(keys)
                    overlay = if (row >= 0) sandboxList.getValue(row) else undefined
                    if (row >= 0) overlaid.set(row)
                    return true
                }
                realDone = true
            }
            // Then the rows whose keys the real cube does not hold.
            while (++sandboxRow < sandboxCount) {
                if (overlaid.get(sandboxRow)) continue
                sandboxList.getKey(sandboxRow).copyInto(key)
                // "!= false" lets a row through both when there is no filter and when the filter
                // matches.
                if (query.filter?.match(keys) != false) {
                    // The index is -(row+1), so sandbox row 0 gives -1 and row 4 gives -5, and it
                    // is never zero or positive.
                    rowIndex = -(sandboxRow + 1L)
                    overlay = sandboxList.getValue(sandboxRow)
                    return true
                }
            }
            return false
        }

        override fun getMeasureValue(measure: Measure): Any? {
            // Only the measure at position 0 takes the sandbox value.
            if (measure.position == 0 && overlay !== undefined) return overlay
            // Rows that exist only in the sandbox have no real measure values.
            return if (!realDone) measureFields.getValue(measure.position).value else null
        }

        override fun close() {
            realReader.close()
        }
    }
}
