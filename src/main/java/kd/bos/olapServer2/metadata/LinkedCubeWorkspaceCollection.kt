package kd.bos.olapServer2.metadata

import java.io.Closeable

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * The cubes that a computation reads: its own cube and, looked up once by name, the cubes its
 * expressions link to.
 */
class LinkedCubeWorkspaceCollection(private val olapWorkspace: OlapWorkspace, private val cubeWorkspace: CubeWorkspace) : Closeable {
    private val linked = HashMap<String, CubeWorkspace>()

    operator fun get(cubeName: String): CubeWorkspace {
        if (cubeWorkspace.metadata.name.equals(cubeName, true)) {
            return cubeWorkspace
        }
        return linked.getOrPut(cubeName.uppercase()) { olapWorkspace.getCubeWorkspace(cubeName) }
    }

    override fun close() {
        linked.clear()
    }
}
