/*
 * Wraps another add-or-update strategy so that each update first copies the row's current values
 * into a reused buffer the caller can read afterwards; merging and the add decision stay with the
 * wrapped strategy, or plain replacement when there is none.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues

/**
 * Copies a row's values before it changes, then hands the merge to the base strategy.
 */
class LoadOriginalValuesStrategy(private val baseStrategy: IAddOrUpdateStrategy<IMeasureValues>?) : IAddOrUpdateStrategy<IMeasureValues> {
    /**
     * Reused across updates and reallocated only when the row's value count changes, so each
     * update overwrites it.
     */
    private var _originalValues = StaticMeasureValueCollection(0)

    val originalValues: IMeasureValues
        get() = _originalValues

    /**
     * Always true, so an update always calls modifiedValue and the copy is always taken.
     */
    override val supportModifiedValue: Boolean
        get() = true

    override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues, rowIndex: Long): IMeasureValues {
        val count = current.count
        if (_originalValues.count != count) _originalValues = StaticMeasureValueCollection(count)
        for (i in 0 until count) _originalValues[i] = current[i]
        val base = baseStrategy
        return if (base != null && base.supportModifiedValue) base.modifiedValue(current, newValue, rowIndex) else newValue
    }

    /**
     * Without a base strategy, adds are allowed.
     */
    override fun canAdd(): Boolean = baseStrategy?.canAdd() ?: true
}
