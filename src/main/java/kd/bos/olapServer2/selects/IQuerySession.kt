package kd.bos.olapServer2.selects

import java.io.Closeable

/**
 * A query over a cube; each reader it creates returns all the matching rows.
 */
interface IQuerySession : Closeable {
    fun createReader(): IQueryReader
}
