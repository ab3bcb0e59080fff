package kd.bos.olapServer2.selects

import java.io.Closeable
import kd.bos.olapServer2.collections.IIterator

/**
 * next() moves to the next matching row; the select fields then show that row.
 */
interface IQueryReader : IIterator, Closeable {
    val selectFields: SelectFieldCollection
}
