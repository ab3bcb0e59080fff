package kd.bos.olapServer2.storages

/**
 * A global row index holds the partition position in the bits above 40 and the local index below.
 */
object RowIndexUtil {
    private const val partitionShift = 40
    private const val localMask = (1L shl partitionShift) - 1

    fun getRowIndex(partitionPosition: Int, rowIndex: Long): Long {
        return if (rowIndex < 0) -1 else (partitionPosition.toLong() shl partitionShift) or rowIndex
    }

    fun getPartitionPosition(rowIndex: Long): Int = (rowIndex ushr partitionShift).toInt()

    fun getPartitionRowIndex(rowIndex: Long): Long = rowIndex and localMask
}
