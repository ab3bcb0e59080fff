package kd.bos.olapServer2.storages

import java.io.Closeable
import java.io.File
import java.util.TreeMap
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.storages.plugins.OlapDynamicCalcAndStoredPlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.tools.FileTools

/**
 * All cubes under a data folder: each <rootPath>/<cube>/ that holds metadata.json is opened at
 * start, with the workspace's plugins.
 */
class OlapWorkspace(val rootPath: String) : Closeable {
    private val cubes = TreeMap<String, CubeWorkspace>(String.CASE_INSENSITIVE_ORDER)

    val healthReports = HealthReportCollection()

    val tempPool = ByteBufferResourcePool()

    val metadata = OlapMetadata(this)

    private val plugins: List<OlapWorkspaceBasicPlugin<*>> = listOf(OlapDynamicCalcAndStoredPlugin(OlapWorkspacePluginContext(this)))

    init {
        File(rootPath).mkdirs()
        CubeWorkspace.restoreTruncated(rootPath)
        File(rootPath).listFiles()?.sortedBy { it.name }?.forEach { dir ->
            if (File(dir, FileMetadataDatabase.MetadataFileName).isFile) open(dir)
        }
    }

    /** The cube with that name; fails if there is none. */
    @Synchronized
    fun getCubeWorkspace(cubeName: String): CubeWorkspace {
        return cubes[cubeName] ?: throw NoSuchElementException("cube $cubeName does not exist")
    }

    @Synchronized
    fun tryGetCubeWorkspace(cubeId: Int): CubeWorkspace? = cubes.values.firstOrNull { it.cubeId == cubeId }

    val cubeWorkspaces: List<CubeWorkspace>
        @Synchronized get() = cubes.values.toList()

    /** Runs action under the cube's metadata write lock. */
    fun <T> enterWrite(cubeName: String, action: () -> T): T {
        return getCubeWorkspace(cubeName).metadataLock.getWriteLock(1800, TimeUnit.SECONDS).use { action() }
    }

    /** One more than the highest id ever given, which <rootPath>/lastCubeId keeps: a dropped cube's id is not given again. */
    @Synchronized
    fun assignNextId(): Int {
        val file = File(rootPath, "lastCubeId")
        val id = maxOf(cubes.values.maxOfOrNull { it.cubeId } ?: 0, if (file.isFile) file.readText().toInt() else 0) + 1
        FileTools.writeAtomically(file) { it.write(id.toString().toByteArray()) }
        return id
    }

    /** Saves a new cube's metadata in <rootPath>/<name> and opens it. */
    @Synchronized
    fun createCubeWorkspace(builder: CubeBuilder): CubeWorkspace {
        val cube = builder.build()
        require(!cubes.containsKey(cube.name)) { "cube ${cube.name} exists" }
        val dir = File(Paths.get(rootPath, cube.name).toString())
        dir.mkdirs()
        FileMetadataDatabase(dir.path).create(builder)
        return open(dir)
    }

    /** Closes a cube and deletes its folder. */
    @Synchronized
    fun dropCubeWorkspace(cubeName: String) {
        val cubeWorkspace = cubes.remove(cubeName) ?: throw NoSuchElementException("cube $cubeName does not exist")
        cubeWorkspace.close()
        File(cubeWorkspace.path).deleteRecursively()
    }

    @Synchronized
    override fun close() {
        cubes.values.forEach { it.close() }
        cubes.clear()
    }

    private fun open(dir: File): CubeWorkspace {
        val cubeWorkspace = CubeWorkspace(this, dir.path, FileMetadataDatabase(dir.path))
        cubes[cubeWorkspace.metadata.name] = cubeWorkspace
        plugins.forEach { it.onCubeWorkspaceOpened(cubeWorkspace.plugins.context) }
        return cubeWorkspace
    }
}

/**
 * The metadata of the whole workspace: its cubes.
 */
class OlapMetadata internal constructor(private val olapWorkspace: OlapWorkspace) {
    val cubes: CubeList
        get() = CubeList(olapWorkspace.cubeWorkspaces.map { it.metadata })

    class CubeList(private val items: List<Cube>) : Iterable<Cube> {
        val count: Int
            get() = items.size

        override fun iterator(): Iterator<Cube> = items.iterator()
    }
}
