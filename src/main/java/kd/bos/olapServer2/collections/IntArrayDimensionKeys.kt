package kd.bos.olapServer2.collections

/**
 * A key over the given array, with no copy.
 */
class IntArrayDimensionKeys(array: IntArray) : AbstractIntArrayDimensionKeys(array) {
    override fun clone(): IntArrayDimensionKeys = IntArrayDimensionKeys(values.clone())
}
