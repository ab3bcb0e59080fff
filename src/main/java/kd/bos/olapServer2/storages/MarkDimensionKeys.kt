package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube

/**
 * A view of the first cube.dimensions.count entries of a full key; for a partition sub-cube this
 * hides the trailing mark dimensions.
 */
class MarkDimensionKeys(cube: Cube, baseKeys: IDimensionKeys) : DimensionKeysBase(cube) {
    private var _baseKeys: IDimensionKeys = baseKeys

    val baseKeys: IDimensionKeys
        get() = _baseKeys

    fun setBaseKeys(keys: IDimensionKeys) {
        _baseKeys = keys
    }

    override operator fun get(index: Int): Int = _baseKeys[index]

    override val array: IntArray
        get() = IntArray(count) { _baseKeys[it] }
}
