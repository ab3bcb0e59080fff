package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.IPartitionItem

/**
 * One partition of a cube, stored in <cube>/<partitionKey>. Its keys hold only the sub-cube's
 * dimensions; the partition's mark members stand for the rest.
 */
class PartitionCubeWorkspace(subMetadata: Cube, subPath: String, partitionItem: IPartitionItem) : AbstractCubeWorkspace(subMetadata, subPath) {
    var partitionItem: IPartitionItem = partitionItem
        private set

    fun onMetadataUpdated(newMetadata: Cube, partitionItem: IPartitionItem) {
        this.partitionItem = partitionItem
        rebind(newMetadata)
    }
}
