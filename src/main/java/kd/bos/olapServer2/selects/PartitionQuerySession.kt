/*
 * Scans one matching partition after another, in the order createMatchPartitions yields them.
 * Partitions that have no workspace are skipped. Each Reader keeps the current partition's row
 * list, its narrowed filter, its row count and a local row index. moveNext reads one partition to
 * its end before nextPartition loads the next one. Each row it returns gets a global index built
 * from partitionId and the local index by RowIndexUtil.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.storages.InputRowList
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.storages.RowIndexUtil

/**
 * Reads only the partitions that the query's filter can hit, each with its narrowed filter. Keys
 * are shown as full-cube keys and row indexes as global ones.
 */
class PartitionQuerySession(
    private val cube: Cube,
    private val query: Query,
    private val workspaces: Array<PartitionCubeWorkspace?>,
    private val isParallel: Boolean
) : IQuerySession {
    override fun createReader(): IQueryReader = Reader()

    override fun close() {
    }

    private inner class Reader : QueryReaderBase(query) {
        private val partitions = cube.partitionItems.createMatchPartitions(cube, query.filter)
        private var partitionId = -1
        private var rows: InputRowList? = null
        private var filter: Filter? = null
        private var count = 0L
        /**
         * Starts at -1 so that the first ++localIndex in moveNext lands on row 0.
         */
        private var localIndex = -1L

        override fun moveNext(): Boolean {
            while (true) {
                val current = rows
                if (current != null) {
                    while (++localIndex < count) {
                        current.getKey(localIndex, key)
                        if (filter?.match(keys) != false) {
                            rowIndex = RowIndexUtil.getRowIndex(partitionId, localIndex)
                            return true
                        }
                    }
                }
                // Runs when rows is still null on the first call or the partition is used up;
                // returning false ends the reader.
                if (!nextPartition()) return false
            }
        }

        private fun nextPartition(): Boolean {
            while (partitions.next()) {
                val res = partitions.current
                // getOrNull skips partition ids past the end of the array as well as null slots.
                val workspace = workspaces.getOrNull(res.partitionId) ?: continue
                partitionId = res.partitionId
                filter = res.filter
                rows = workspace.inputRowList
                // The count is fixed here, so rows added to the partition later are not read by
                // this reader.
                count = workspace.inputRowList.count
                localIndex = -1
                // The dimensions the partition leaves out hold its mark members.
                for ((dimension, member) in workspace.partitionItem.markDimensionsAndMembers) {
                    key[dimension.position] = member!!.position
                }
                return true
            }
            return false
        }

        /**
         * Meaningful only after moveNext has returned true; it reads from the current partition at
         * its local index, not the global one.
         */
        override fun getMeasureValue(measure: Measure): Any? = rows!!.getValue(localIndex, measure.position)
    }
}
