package kd.bos.olapServer2.collections

interface INumberSetFilter {
    fun match(value: Int): Boolean

    /**
     * Bit i of the result answers values[start + i]; size is at most 64.
     */
    fun match(values: IntArray, start: Int, size: Int): Long
}
