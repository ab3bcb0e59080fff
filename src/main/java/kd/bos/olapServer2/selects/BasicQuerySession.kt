package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

/**
 * Scans the rows of one unpartitioned unit. Each reader reads the rows that exist when it is
 * created; row indexes are local.
 */
class BasicQuerySession(private val workspace: AbstractCubeWorkspace, private val query: Query, private val isParallel: Boolean) : IQuerySession {
    override fun createReader(): IQueryReader = Reader()

    override fun close() {
    }

    private inner class Reader : QueryReaderBase(query) {
        private val rows = workspace.inputRowList
        private val count = rows.count
        private val filter = query.filter

        override fun moveNext(): Boolean {
            while (++rowIndex < count) {
                rows.getKey(rowIndex, key)
                if (filter?.match(keys) != false) return true
            }
            return false
        }

        override fun getMeasureValue(measure: Measure): Any? = rows.getValue(rowIndex, measure.position)
    }
}
