/*
 * Builds one input row sized from the cube's dimension and measure counts; setters write by
 * position, and values is the very collection the measure setter writes, so a row can be refilled
 * and reused.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.StaticMeasureValueCollection

/**
 * A reusable row sized from the cube; the measures start as undefined.
 */
class InputRow(cube: Cube) : IInputRow {
    private val _keys = IntArray(cube.dimensions.count)
    private val _values = StaticMeasureValueCollection(cube.measures.count)

    override val keys: IDimensionKeys = IntArrayDimensionKeys(_keys)

    override val values: IMeasureValues = _values

    fun setDimensionValue(index: Int, value: Int) {
        _keys[index] = value
    }

    fun setMeasureValue(index: Int, value: Any?) {
        _values[index] = value
    }
}
