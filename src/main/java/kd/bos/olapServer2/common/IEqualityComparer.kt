/*
 * Equality and a 64-bit hash for one type, supplied from outside it.
 */
package kd.bos.olapServer2.common

interface IEqualityComparer<in T> {
    fun equals(x: T, y: T): Boolean

    fun getHashCode(obj: T): Long
}
