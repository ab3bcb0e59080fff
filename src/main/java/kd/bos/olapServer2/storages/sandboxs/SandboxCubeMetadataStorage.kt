/*
 * Keeps a sandbox cube's metadata in memory. A writer context edits a builder of the current cube,
 * and committing it builds the result and replaces the held cube, so nothing reaches disk and
 * loadCube returns the latest save.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.storages.CommonCubeMetadataStorage
import kd.bos.olapServer2.storages.CubeMetadataWriterContext
import kd.bos.olapServer2.storages.ICubeMetadataStorage

/**
 * Metadata kept in memory only: a save replaces the cube and writes no file.
 */
class SandboxCubeMetadataStorage(private var cube: Cube) : ICubeMetadataStorage, Closeable {
    override fun createWriterContext(): CubeMetadataWriterContext {
        return CubeMetadataWriterContext(CubeBuilder(cube), { cube = it.build() }, {})
    }

    override fun getFileNames(): List<String> = emptyList()

    override fun loadCube(): Cube = cube

    override fun invokeEvent(event: MetadataEvent) {
        // Runs the event in place after the shared binding step.
        CommonCubeMetadataStorage.bind(event)
        event.execute()
    }

    override fun close() {
    }
}
