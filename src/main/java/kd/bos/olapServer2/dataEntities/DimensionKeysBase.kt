/*
 * Gives cube-bound dimension keys a count and a readable text form taken from the cube's
 * dimensions and members; subclasses supply the positions through get and array, while count and
 * toString read the cube on each call.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DimensionCollection

abstract class DimensionKeysBase(private val cube: Cube) : IDimensionKeys {
    /**
     * Read from the cube on each access, so it tracks the cube's current dimension count.
     */
    override val count: Int
        get() = cube.dimensions.count

    override fun toString(): String = toString(this, cube.dimensions)

    companion object {
        /**
         * Renders each dimension with its member, e.g. "Year=2024"; a position that is -1 or out of
         * range is shown as the number.
         */
        fun toString(keys: IDimensionKeys, dimensions: DimensionCollection): String {
            val sb = StringBuilder("(")
            for (i in 0 until keys.count) {
                if (i > 0) sb.append(", ")
                val position = keys[i]
                // Keys longer than the dimension list print bare positions, e.g. "(Year=2024, 7)".
                if (i < dimensions.count) {
                    val dimension = dimensions[i]
                    sb.append(dimension.name).append('=')
                    val members = dimension.members
                    if (position >= 0 && position < members.count) {
                        sb.append(members[position].name)
                    } else {
                        sb.append(position)
                    }
                } else {
                    sb.append(position)
                }
            }
            return sb.append(')').toString()
        }
    }
}
