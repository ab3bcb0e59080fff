package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.events.MetadataEvent

/**
 * The metadata storage of a partitioned cube: the per-unit hooks run for every open partition.
 */
internal class PartitionCubeMetadataStorage(
    val metadataBase: IMetadataDatabase,
    private val subWorkspaces: Array<PartitionCubeWorkspace?>
) : ICubeMetadataStorage, IMetadataDatabase by metadataBase {
    override fun invokeEvent(event: MetadataEvent) {
        CubeWorkspaceMetadataStorage.bindCube(event)
        for (ws in subWorkspaces) {
            if (ws != null) CubeWorkspaceMetadataStorage.bind(ws, event)
        }
        event.execute()
    }
}
