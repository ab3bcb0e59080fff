/*
 * The two writer calls a save needs: add or update one row, and force.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

interface IInputRowWriter4Save {
    fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean

    fun force()
}
