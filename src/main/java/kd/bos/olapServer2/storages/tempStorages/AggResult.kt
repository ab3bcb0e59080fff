package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * One contribution to a target cell of an aggregation. The index is -2 when unknown; a null
 * value means only that the target exists.
 */
class AggResult(val measureValue: Any?, val key: SimpleRowKey, val targetKeyIndexAtMainCube: Long) {
    constructor(key: IntArray, cube: Cube, targetKeyIndexAtMainCube: Long) : this(null, SimpleRowKey(cube, key), targetKeyIndexAtMainCube)
}
