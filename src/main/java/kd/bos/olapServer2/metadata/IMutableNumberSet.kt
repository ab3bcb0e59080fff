/*
 * A mutable set of int indices that can also be tested as an IntPredicate and iterated;
 * runOptimize reports whether compaction succeeded.
 */
package kd.bos.olapServer2.metadata

import java.util.function.IntPredicate

interface IMutableNumberSet: IntPredicate, Iterable<Int>  {

    fun add(index: Int)
    fun remove(index: Int)

    /**
     * 成功返回true, 失败返回false
     */
    fun runOptimize():Boolean

}
