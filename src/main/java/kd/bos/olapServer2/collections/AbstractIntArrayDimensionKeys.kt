package kd.bos.olapServer2.collections

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * A key backed by an IntArray; array is the live array.
 */
abstract class AbstractIntArrayDimensionKeys(protected val values: IntArray) : IDimensionKeys, Cloneable {
    override val count: Int
        get() = values.size

    override fun get(index: Int): Int = values[index]

    override val array: IntArray
        get() = values

    public abstract override fun clone(): AbstractIntArrayDimensionKeys
}
