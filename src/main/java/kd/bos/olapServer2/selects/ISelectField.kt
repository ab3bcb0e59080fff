package kd.bos.olapServer2.selects

/**
 * One column of a query reader; current shows the value of the row the reader stands on.
 */
interface ISelectField {
    val name: String
    val current: Any?
}
