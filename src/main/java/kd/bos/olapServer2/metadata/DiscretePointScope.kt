/*
 * Cube data scope defined by an explicit list of points, each one member per listed dimension,
 * decoded from a byte array. The bytes are parsed into a MutableDiscretePointScope only on first
 * use, through the lazy field. After that, key tests, member lookups and iteration all read the
 * parsed form. The enabled and containsDimension checks never trigger parsing.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataEntities.IDimensionKeys

class DiscretePointScope(
    xId: Int,
    name: String,
    dimensionCount: Int,
    val dimensions: Array<Dimension>,
    val points: ByteArray
) : CubeDataScope(xId, name), Iterable<Array<Member>> {

    private val mutableDiscretePointScope: Lazy<MutableDiscretePointScope<Dimension, Member>> = lazy {
        MutableDiscretePointScope<Dimension, Member>(dimensions, dimensionCount, name).apply {
            read(points)
        }
    }

    override val enabled: Boolean
        get() = points.size > (dimensions.size + 1) * 4

    override fun test(key: IDimensionKeys): Boolean = mutableDiscretePointScope.value.test(key)

    override fun containsMember(dimension: Dimension, member: Member): Boolean {
        // This matches the dimension by identity, so an equal but distinct instance is not found,
        // while containsDimension compares with ==.
        val dimIndex = dimensions.indexOfFirst { it === dimension }
        if (dimIndex != -1) {
            mutableDiscretePointScope.value.forEach { point ->
                if (point[dimIndex] == member) {
                    return true
                }
            }
        }
        return false
    }

    override fun containsDimension(dimension: Dimension): Boolean {
        for (d in dimensions) {
            if (d == dimension) {
                return true
            }
        }
        return false
    }

    override fun iterator(): Iterator<Array<Member>> = mutableDiscretePointScope.value.iterator()
}
