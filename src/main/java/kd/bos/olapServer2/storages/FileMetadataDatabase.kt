package kd.bos.olapServer2.storages

import java.io.File
import java.util.concurrent.locks.ReentrantLock

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer2.tools.FileTools

/**
 * The metadata of a cube on disk: <cube>/metadata.json holds the builder's XObject tree with its
 * ids, and <cube>/cube.json the readable export, rewritten on each save. Only this class writes
 * them.
 */
class FileMetadataDatabase(private val cubeDir: String) : IMetadataDatabase {
    private val writerLock = ReentrantLock()
    private var cube: Cube? = null

    private val metadataFile: File
        get() = File(cubeDir, MetadataFileName)

    override fun createWriterContext(): CubeMetadataWriterContext {
        writerLock.lock()
        try {
            val session = XObjectSession.open(metadataFile.toPath())
            return CubeMetadataWriterContext(CubeBuilder(session.root), { save(session, it) }, { writerLock.unlock() })
        } catch (ex: Throwable) {
            writerLock.unlock()
            throw ex
        }
    }

    override fun getFileNames(): List<String> = listOf(MetadataFileName, CubeWorkspace.VersionFileName)

    @Synchronized
    override fun loadCube(): Cube {
        return cube ?: CubeBuilder(XObjectSession.open(metadataFile.toPath()).root).build().also { cube = it }
    }

    /** Writes the metadata of a new cube. */
    fun create(builder: CubeBuilder) {
        writerLock.lock()
        try {
            save(XObjectSession(builder.x), builder)
        } finally {
            writerLock.unlock()
        }
    }

    /** Builds first, so invalid metadata is never written; ids are given on save. */
    private fun save(session: XObjectSession, builder: CubeBuilder) {
        builder.build()
        session.save(metadataFile.toPath())
        val newCube = builder.build()
        FileTools.writeAtomically(File(cubeDir, CubeJsonFileName)) { it.write(newCube.toJsonV1().toByteArray()) }
        synchronized(this) { cube = newCube }
    }

    companion object {
        const val MetadataFileName = "metadata.json"
        const val CubeJsonFileName = "cube.json"
    }
}
