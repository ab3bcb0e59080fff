package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Measure

/**
 * The stored value of one measure, null when there is none; current is the same value.
 */
interface IMeasureSelectField : ISelectField {
    val measure: Measure
    val value: Any?
}
