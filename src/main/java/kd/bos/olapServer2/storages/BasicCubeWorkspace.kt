package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Cube

/**
 * The single storage unit of an unpartitioned cube, stored in the cube's own folder.
 */
class BasicCubeWorkspace(metadata: Cube, path: String) : AbstractCubeWorkspace(metadata, path) {
    fun onMetadataUpdated(newMetadata: Cube) {
        rebind(newMetadata)
    }
}
