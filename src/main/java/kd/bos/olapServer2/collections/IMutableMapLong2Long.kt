package kd.bos.olapServer2.collections

/**
 * Row index to transaction id; an unset key reads -1.
 */
interface IMutableMapLong2Long {
    operator fun get(key: Long): Long

    operator fun set(key: Long, value: Long)
}
