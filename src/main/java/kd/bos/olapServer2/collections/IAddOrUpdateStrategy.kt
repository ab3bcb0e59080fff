package kd.bos.olapServer2.collections

/**
 * How a writer treats a key that already exists: with supportModifiedValue it stores
 * modifiedValue(old, new, row) instead of new; canAdd() false blocks new rows.
 */
interface IAddOrUpdateStrategy<T> {
    val supportModifiedValue: Boolean

    fun modifiedValue(current: T, newValue: T, rowIndex: Long): T

    fun canAdd(): Boolean = true
}
