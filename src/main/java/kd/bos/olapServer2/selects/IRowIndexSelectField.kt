package kd.bos.olapServer2.selects

/**
 * The global row index (see RowIndexUtil) of the current row, named "__rowIndex__".
 */
interface IRowIndexSelectField : ISelectField {
    val rowIndex: Long
    override val current: Long

    companion object {
        const val Name = "__rowIndex__"
    }
}
