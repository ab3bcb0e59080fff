package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.metadata.Cube

/**
 * A reusable row sized from the cube; the measures start as undefined.
 */
class InputRow(cube: Cube) : IInputRow {
    private val _keys = IntArray(cube.dimensions.count)
    private val _values = arrayOfNulls<Any?>(cube.measures.count).also { it.fill(undefined) }

    override val keys: IDimensionKeys = object : IDimensionKeys {
        override val count: Int get() = _keys.size
        override fun get(index: Int): Int = _keys[index]
        override val array: IntArray get() = _keys
    }

    override val values: IMeasureValues = object : IMeasureValues {
        override val count: Int get() = _values.size
        override fun get(index: Int): Any? = _values[index]
    }

    fun setDimensionValue(index: Int, value: Int) {
        _keys[index] = value
    }

    fun setMeasureValue(index: Int, value: Any?) {
        _values[index] = value
    }
}
