/*
 * Read-only indexed sequence: count items, reachable by index or iteration.
 */
package kd.bos.olapServer2.collections.objectModel

interface IImmutableCollection<out T> : Iterable<T> {
    val count: Int

    operator fun get(index: Int): T
}
