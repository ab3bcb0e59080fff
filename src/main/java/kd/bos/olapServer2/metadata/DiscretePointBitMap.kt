/*
 * Mutable integer set backed by a RoaringBitmap, which handles add, remove, membership tests,
 * ascending iteration and compaction.
 */
package kd.bos.olapServer2.metadata

import org.roaringbitmap.RoaringBitmap

internal class DiscretePointBitMap : IMutableNumberSet {

    private val bitMap = RoaringBitmap()

    override fun add(index: Int) {
        bitMap.add(index)
    }

    override fun remove(index: Int) {
        bitMap.remove(index)
    }

    /**
     * Returns true when the bitmap switched some containers to run-length encoding.
     */
    override fun runOptimize(): Boolean {
        return bitMap.runOptimize()
    }

    override fun test(value: Int): Boolean {
        return bitMap.contains(value)
    }

    override fun iterator(): Iterator<Int> = bitMap.iterator()
}
