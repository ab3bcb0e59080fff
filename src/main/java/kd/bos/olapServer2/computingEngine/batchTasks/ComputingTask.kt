package kd.bos.olapServer2.computingEngine.batchTasks

import java.io.Closeable

import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer

/**
 * One unit's work. The workspace runs its jobs through executeJob, each job with its own
 * resource container, and closes the task once.
 */
abstract class ComputingTask : Closeable {
    private var _closed = false

    open val name: String
        get() = javaClass.simpleName

    fun executeJob(res: ComputingResourceContainer, ctx: ComputingContext) {
        executeJobCore(res, ctx)
    }

    protected abstract fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext)

    protected open fun closeCore() {
    }

    override fun close() {
        if (_closed) return
        _closed = true
        closeCore()
    }

    override fun toString(): String = name
}
