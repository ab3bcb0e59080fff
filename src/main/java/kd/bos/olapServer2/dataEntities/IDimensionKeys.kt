package kd.bos.olapServer2.dataEntities

/**
 * A cell key: one member position per cube dimension, indexed by dimension position; -1 means the
 * dimension is not set.
 */
interface IDimensionKeys {
    val count: Int

    operator fun get(index: Int): Int

    /**
     * The backing array, not a copy; writes to it change the key.
     */
    val array: IntArray
}
