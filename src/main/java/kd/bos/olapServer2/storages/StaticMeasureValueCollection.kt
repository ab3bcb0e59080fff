package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IMeasureValues

/**
 * A fixed-size, reusable row of measure values; every entry starts as undefined.
 */
class StaticMeasureValueCollection(override val count: Int) : IMeasureValues {
    private val values: Array<Any?> = Array(count) { undefined }

    override operator fun get(index: Int): Any? = values[index]

    operator fun set(index: Int, value: Any?) {
        values[index] = value
    }
}
