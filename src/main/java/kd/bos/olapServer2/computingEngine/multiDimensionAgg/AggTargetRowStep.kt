/*
 * Holds one dimension's mapping rows for a target key, fetched from the dimension mapping table,
 * tracks which row is current, and rewrites a cell key through that row. reset loads the rows,
 * addNext moves through them, and wrapping to row 0 signals a carry to the iterator. Until reset
 * finds rows, the size is zero.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.IntArrayDimensionKeys

class AggTargetRowStep internal constructor(
    private val mappingTable: DimensionAggDependencyMappingTable
) {
    /**
     * One cache is refilled by each reset, so mappingRows and size must be reread from it after
     * every fetch.
     */
    private val localRowsCache: LocalSafeArray<MemberAggDependencyMappingRow> = LocalSafeArray(arrayOf(), MemberAggDependencyMappingRow.empty)

    private var mappingRows: Array<MemberAggDependencyMappingRow> = localRowsCache.items
    private var currentIndex: Int = -1
    private var currentMappingRow: MemberAggDependencyMappingRow = MemberAggDependencyMappingRow.empty
    private var size = localRowsCache.size

    val dimensionPosition: Int
        get() = this.mappingTable.dimensionPosition

    val currentOperator: AggOperators
        get() = currentMappingRow.operator

    val isStored: Boolean
        get() = currentMappingRow.isStored

    val onlyOneRow: Boolean
        get() = this.size == 1

    fun transform(key: IntArray) {
        currentMappingRow.transform(key)
    }

    /**
     * With no matching rows it returns false, leaving the previous current row and index in place.
     */
    fun reset(target: IntArray): Boolean {
        mappingTable.mappingRows(IntArrayDimensionKeys(target), localRowsCache)
        mappingRows = localRowsCache.items
        size = localRowsCache.size
        if (size > 0) {
            currentMappingRow = mappingRows[0]
            currentIndex = 0
            return true
        }
        return false
    }

    fun resetLastStep() {
        currentIndex = -1
    }

    /**
     * Keeps only row 0 if it is stored, otherwise none, and returns true when the step now yields
     * nothing; it reads mappingRows[0], so reset must first have found a row.
     */
    fun shieldAgg() : Boolean {
        size = if (mappingRows[0].isStored) 1 else 0
        return size == 0
    }

    /**
     * Returns false after moving to the next row, or true after wrapping: with size 2 and index 1,
     * the index becomes 2, fails the size check, and resets to 0.
     */
    fun addNext(cellKey: IntArray): Boolean {
        if (++currentIndex < this.size) {
            val rowMap = mappingRows[currentIndex]
            rowMap.transform(cellKey)
            currentMappingRow = rowMap
            return false
        }
        // On wrap, the key is still rewritten through row 0, so it matches the restarted position.
        val rowMap = mappingRows[0]
        rowMap.transform(cellKey)
        currentMappingRow = rowMap
        currentIndex = 0
        return true
    }
}
