package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.metadata.builds.CubeBuilder

/**
 * One change of a cube's metadata: callers change cubeBuilder, then save().
 */
class CubeMetadataWriterContext(
    val cubeBuilder: CubeBuilder,
    private val onSave: (CubeBuilder) -> Unit,
    private val onClose: () -> Unit
) : Closeable {
    private var closed = false

    fun save() {
        onSave(cubeBuilder)
    }

    override fun close() {
        if (!closed) {
            closed = true
            onClose()
        }
    }
}
