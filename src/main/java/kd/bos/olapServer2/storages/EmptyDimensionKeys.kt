package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * A key with no dimensions: the writers' key before their first write.
 */
object EmptyDimensionKeys : IDimensionKeys {
    override val count: Int
        get() = 0

    override fun get(index: Int): Int = throw IndexOutOfBoundsException(index)

    override val array: IntArray
        get() = emptyIntArray
}
