/*
 * Compares two keys position by position, and hashes a key as a polynomial over its member
 * positions.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Whole-key equality over every dimension.
 */
object DefaultEqualityComparer : IEqualityComparer<IDimensionKeys> {
    override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean {
        val count = x.count
        if (count != y.count) return false
        for (i in 0 until count) {
            if (x[i] != y[i]) return false
        }
        return true
    }

    override fun getHashCode(obj: IDimensionKeys): Long {
        var h = 1L
        for (i in 0 until obj.count) {
            // For key [1, 2]: h = 4999559 × 1 + 1 = 4999560, then 4999559 × 4999560 + 2; long
            // arithmetic wraps around on long keys.
            h = 4999559L * h + obj[i]
        }
        return h
    }
}
