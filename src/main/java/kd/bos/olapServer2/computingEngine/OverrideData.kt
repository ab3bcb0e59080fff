package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.Dimension

/**
 * Overrides a cell key: one member position per cube dimension, -1 leaves the key's member.
 */
class OverrideData(private val positions: IntArray) {

    val count: Int
        get() = positions.size

    operator fun get(dimensionPosition: Int): Int = positions[dimensionPosition]

    /** Writes the set positions into key. */
    fun applyTo(key: IntArray) {
        for (i in positions.indices) {
            if (positions[i] >= 0) key[i] = positions[i]
        }
    }

    /** True when key holds every set position. */
    fun matches(key: IntArray): Boolean {
        for (i in positions.indices) {
            if (positions[i] >= 0 && key[i] != positions[i]) return false
        }
        return true
    }

    override fun equals(other: Any?): Boolean = other is OverrideData && positions.contentEquals(other.positions)

    override fun hashCode(): Int = positions.contentHashCode()

    companion object {
        const val separator = '.'

        /** Sets one member of one dimension, leaves the others. */
        fun ofMember(count: Int, dimension: Dimension, memberPosition: Int): OverrideData =
            OverrideData(IntArray(count) { if (it == dimension.position) memberPosition else -1 })

        /** Splits "Dimension.Member" into its two names; a path without the separator stays whole. */
        fun parseSplitData(path: String): List<String> = path.split(separator, limit = 2)
    }
}
