package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.query.models.DimensionFilter

/**
 * A key is in the scope when, on every sliced dimension, its member is one of the slice's members.
 */
class SliceScope(xId: Int, name: String, val slices: Array<DimensionFilter>) : CubeDataScope(xId, name) {
    private val positions = slices.map { slice -> Pair(slice.dimension.position, slice.members.map { it.position }.toHashSet()) }

    override val enabled: Boolean
        get() = slices.isNotEmpty()

    override fun test(key: IDimensionKeys): Boolean {
        return positions.all { (dimensionPosition, members) -> members.contains(key[dimensionPosition]) }
    }

    override fun containsMember(dimension: Dimension, member: Member): Boolean {
        return slices.any { it.dimension == dimension && it.members.contains(member) }
    }

    override fun containsDimension(dimension: Dimension): Boolean {
        return slices.any { it.dimension == dimension }
    }
}
