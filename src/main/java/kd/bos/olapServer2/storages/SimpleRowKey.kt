/*
 * Row key held in an int array with one slot per cube dimension, zero-filled by default. It prints
 * through the cube's dimensions, and cloning copies the array so the clone can change
 * independently.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.AbstractIntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube

class SimpleRowKey(private val cube: Cube, values: IntArray = IntArray(cube.dimensions.count)) : AbstractIntArrayDimensionKeys(values) {
    override fun toString(): String {
        return DimensionKeysBase.toString(this, cube.dimensions)
    }

    override fun clone(): SimpleRowKey {
        return SimpleRowKey(this.cube, this.values.clone())
    }
}
