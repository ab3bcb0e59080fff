package kd.bos.olapServer2.collections

/**
 * A bijection between a key and a packed long; max is the largest x.
 */
interface ILongConverter<T> {
    fun toX(y: T): Long

    fun toY(x: Long): T

    val max: Long
}
