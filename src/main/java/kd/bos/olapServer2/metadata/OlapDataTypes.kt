package kd.bos.olapServer2.metadata

/**
 * Value type of a measure: decimal values or any object.
 */
enum class OlapDataTypes {
    decimal, `object`
}
