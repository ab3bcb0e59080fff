package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.storages.ICubeDataObserver
import kd.bos.olapServer2.storages.ICubeDataObserverContext
import kd.bos.olapServer2.storages.RedoCubeDataObserver
import kd.bos.olapServer2.storages.plus

class InputRowWriterCreatingEventArgs internal constructor(internal val dataObserverContext: ICubeDataObserverContext) {
    private val _dataObservers: MutableList<ICubeDataObserver> = ArrayList(4)

    /**
     * 注册数据版本变化观察器
     */
    fun registerObserver(dataObserver: ICubeDataObserver) {
        _dataObservers.add(dataObserver)
    }

    /**
     * Returns null when observers are disabled in the context option or none were registered;
     * otherwise folds every registered observer into one with the imported plus. A writer of a
     * logged transaction logs first what it writes, whether or not the creating event was raised.
     */
    internal fun createCubeDataObserver(): ICubeDataObserver? {
        if (!dataObserverContext.option.enableObserver)
            return null
        if (dataObserverContext.transaction?.localRedo != null) _dataObservers.add(0, RedoCubeDataObserver(dataObserverContext))
        if (_dataObservers.isNotEmpty()) {
            var result: ICubeDataObserver? = null
            for (dataObserver in _dataObservers) {
                result += dataObserver
            }
            return result
        }
        return null
    }
}
