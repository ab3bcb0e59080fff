package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.common.undefined

/**
 * A row's measure values by measure position: a value, null, or undefined (not touched by the
 * write).
 */
interface IMeasureValues {
    val count: Int

    operator fun get(index: Int): Any?
}

/**
 * True when no entry is written, i.e. every entry is undefined.
 */
fun IMeasureValues.allValuesIsUndefined(): Boolean {
    for (i in 0 until count) {
        if (this[i] !== undefined) return false
    }
    return true
}
