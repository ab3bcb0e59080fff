package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

/**
 * Told about every row a writer adds or updates; the key is the full-cube key.
 */
interface ICubeDataObserver {
    fun onAdded(key: IDimensionKeys, value: IMeasureValues)

    fun onUpdated(key: IDimensionKeys, value: IMeasureValues)

    fun onFlush()

    fun onForcePartition()
}

/**
 * Joins two observers; both are called, in order.
 */
operator fun ICubeDataObserver?.plus(other: ICubeDataObserver): ICubeDataObserver {
    val first = this ?: return other
    return object : ICubeDataObserver {
        override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
            first.onAdded(key, value)
            other.onAdded(key, value)
        }

        override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
            first.onUpdated(key, value)
            other.onUpdated(key, value)
        }

        override fun onFlush() {
            first.onFlush()
            other.onFlush()
        }

        override fun onForcePartition() {
            first.onForcePartition()
            other.onForcePartition()
        }
    }
}
