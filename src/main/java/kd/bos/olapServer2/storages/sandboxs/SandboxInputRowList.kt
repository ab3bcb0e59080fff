package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.concurrent.locks.ReentrantLock

import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.storages.RowIndexUtil
import kd.bos.olapServer2.storages.UnMarkDimensionKeys

/**
 * The rows written into a sandbox: one value (of the first measure) per full-cube key, in memory.
 * Row i of the sandbox has the index -(i+1); a non-negative index is a row of the real cube.
 * A query lays these values over the real rows with the same key.
 */
class SandboxInputRowList(private val realCubeWorkspace: CubeWorkspace, @Suppress("UNUSED_PARAMETER") tempPool: ByteBufferResourcePool) : Closeable {
    private val lock = ReentrantLock()
    private val keys = ArrayList<IntArray>()
    private val values = ArrayList<Any?>()
    private val indexes = HashMap<List<Int>, Int>()

    /** Takes the list's lock; closing the result gives it back. */
    val writeLock: Closeable
        get() {
            lock.lock()
            return Closeable { lock.unlock() }
        }

    val rowCount: Long
        get() = withLock { keys.size.toLong() }

    /**
     * Sets the value of a key; true when the key is new to the sandbox. Values are matched with
     * the real rows by key, so realIndex is not needed here.
     */
    fun addOrUpdate(key: IDimensionKeys, value: Any?, @Suppress("UNUSED_PARAMETER") realIndex: (IDimensionKeys) -> Long): Boolean {
        return set(key.array.copyOf(key.count), value)
    }

    fun addOrUpdate4Calc(key: IDimensionKeys, value: Any?) {
        set(key.array.copyOf(key.count), value)
    }

    /** Sets the value of a sandbox row (negative index) or of a real row, by its global index. */
    fun update4Calc(rowIndex: Long, value: Any?) {
        val key = if (rowIndex < 0) withLock { keys[(-rowIndex - 1).toInt()] } else realKey(rowIndex)
        set(key, value)
    }

    /** The sandbox row of a full-cube key, or -1. */
    fun getRowIndex(key: IDimensionKeys): Int = withLock { indexes[key.array.copyOf(key.count).asList()] ?: -1 }

    fun getKey(row: Int): IntArray = withLock { keys[row] }

    fun getValue(row: Int): Any? = withLock { values[row] }

    fun flush() {
    }

    override fun close() {
        withLock {
            keys.clear()
            values.clear()
            indexes.clear()
        }
    }

    private fun set(key: IntArray, value: Any?): Boolean = withLock {
        val row = indexes[key.asList()]
        if (row == null) {
            indexes[key.asList()] = keys.size
            keys.add(key)
            values.add(value)
            true
        } else {
            values[row] = value
            false
        }
    }

    private fun realKey(rowIndex: Long): IntArray {
        val cube = realCubeWorkspace.metadata
        if (!cube.enabledPartition) {
            return realCubeWorkspace.partitionWorkspaces.getOrCreate(-1).inputRowList.getKeyArray(rowIndex).copyOf()
        }
        val ws = realCubeWorkspace.partitionWorkspaces.getOrCreate(RowIndexUtil.getPartitionPosition(rowIndex)) as PartitionCubeWorkspace
        val local = IntArrayDimensionKeys(ws.inputRowList.getKeyArray(RowIndexUtil.getPartitionRowIndex(rowIndex)))
        return UnMarkDimensionKeys(cube, ws.partitionItem, local).array.copyOf()
    }

    private inline fun <T> withLock(action: () -> T): T {
        writeLock.use { return action() }
    }
}

/**
 * A writer of the real cube used only to look up row indexes: no lock, no event, no observer.
 */
fun createRealCubeIndexMap(cubeWorkspace: CubeWorkspace): IInputRowWriter {
    return cubeWorkspace.createWriter(null, null, InputRowWriterOption(enableLock = false, enableCreatingEvent = false, enableObserver = false))
}
