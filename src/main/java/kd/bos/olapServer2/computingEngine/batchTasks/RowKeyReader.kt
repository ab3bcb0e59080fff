package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * Copies the current row's member position of each dimension field into a key.
 */
class RowKeyReader(cube: Cube, private val fields: Array<IDimensionSelectField>) {
    private val positions = IntArray(fields.size) { fields[it].dimension.position }

    fun read(key: SimpleRowKey) {
        read(key.array)
    }

    fun read(key: IntArray) {
        for (i in fields.indices) {
            key[positions[i]] = fields[i].currentPosition
        }
    }
}
