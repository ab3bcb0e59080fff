/*
 * Holds one storage workspace per partition of a cube, indexed by the partition item's id, and
 * rebuilds that array when the cube's metadata changes. The array is sized from the cube's
 * partition items, and at construction a slot is filled only when the byte buffer provider for the
 * root path reports existing data for that partition key; other slots stay null until getOrCreate
 * fills them under a lock on the collection. Iteration skips null slots. clone either shares the
 * same array with the new collection or builds a new one that reuses workspaces by key and closes
 * those left without a matching stored partition.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.metadata.partitions.IPartitionItemCollection

class PartitionCubeWorkspaceCollection : IPartitionCubeWorkspaceCollection<PartitionCubeWorkspace>, Iterable<PartitionCubeWorkspace> {
    constructor (cube: Cube, path: String)
            : this(cube, path, createPartitionCubeWorkspaceArray(cube, path, null))

    constructor (cube: Cube, path: String, subCubeWorkspaces: Array<PartitionCubeWorkspace?>) {
        this.cube = cube
        this.partitionItems = cube.partitionItems
        this.path = path
        this.subCubeWorkspaces = subCubeWorkspaces
    }

    val cube: Cube

    private val partitionItems: IPartitionItemCollection

    val path: String

    private val subCubeWorkspaces: Array<PartitionCubeWorkspace?>

    fun getArray(): Array<PartitionCubeWorkspace?> {
        return subCubeWorkspaces
    }

    /**
     * Double-checked creation: the unlocked read is the fast path, and the second read inside
     * synchronized keeps two threads from both creating and storing a workspace for the same slot.
     */
    override fun getOrCreate(partitionPosition: Int): PartitionCubeWorkspace {
        return subCubeWorkspaces[partitionPosition] ?: run {
            synchronized(this) {
                subCubeWorkspaces[partitionPosition] ?: run {
                    val workspace = createPartitionCubeWorkspace(cube, path, partitionItems[partitionPosition])
                    subCubeWorkspaces[partitionPosition] = workspace
                    workspace
                }
            }
        }
    }

    /**
     * The key is resolved to its partition item and that item's id is used as the array position.
     */
    override fun getOrCreate(partitionKey: String): PartitionCubeWorkspace {
        return this.getOrCreate(partitionItems[partitionKey].id)
    }

    override fun getMaxPartitionSize(): Int {
        return subCubeWorkspaces.size
    }

    /**
     * When researchSubWorkspace is false, the new collection shares this very array object, so a
     * slot filled later through either collection is seen by both; when true, a fresh array is
     * built against the new metadata.
     */
    fun clone(newMetadata: Cube, researchSubWorkspace: Boolean): PartitionCubeWorkspaceCollection {
        return PartitionCubeWorkspaceCollection(newMetadata, path,
                if (researchSubWorkspace) {
                    createPartitionCubeWorkspaceArray(newMetadata, path, subCubeWorkspaces)
                } else {
                    subCubeWorkspaces
                })
    }

    override fun iterator(): Iterator<PartitionCubeWorkspace> {
        return sequence {
            for (item in subCubeWorkspaces) {
                if (item != null) {
                    yield(item)
                }
            }
        }.iterator()
    }

    companion object {
        private fun createPartitionCubeWorkspaceArray(newMetadata: Cube, path: String, existsWorkspaces: Array<PartitionCubeWorkspace?>?): Array<PartitionCubeWorkspace?> {
            val newPartitionItems = newMetadata.partitionItems
            val result = arrayOfNulls<PartitionCubeWorkspace>(newPartitionItems.size)
            val currentWorkspaceDict = HashMap<String, PartitionCubeWorkspace>()

            existsWorkspaces?.let {
                for (item in existsWorkspaces) {
                    if (item != null) {
                        currentWorkspaceDict.put(item.partitionItem.key, item)
                    }
                }
            }

            val provider = DefaultByteBufferProvider(path)
            // Example: the old array holds keys A and B, and the new metadata has B and C, both
            // with stored data. B is reused and given its new sub-metadata, C is created, and A
            // stays in the dictionary and is closed below.
            for (item in newPartitionItems) {
                if (provider.exist(item.key)) {
                    val workspace = currentWorkspaceDict.remove(item.key)
                    if (workspace == null) {
                        result[item.id] = createPartitionCubeWorkspace(newMetadata, path, item)
                    } else {
                        workspace.onMetadataUpdated(newMetadata.getPartitionCubeMetadata(item), item)
                        result[item.id] = workspace
                    }
                }
            }

            // Whatever remains in the dictionary has no partition with stored data in the new
            // metadata, so it is closed rather than carried over.
            currentWorkspaceDict.values.forEach {
                it.close()
            }

            return result
        }

        /**
         * The sub-workspace path is the collection path joined with the partition key, and its
         * metadata is the cube's partition metadata for that item.
         */
        private fun createPartitionCubeWorkspace(newMetadata: Cube, path: String, partitionItem: IPartitionItem): PartitionCubeWorkspace {
            val subMetadata = newMetadata.getPartitionCubeMetadata(partitionItem)
            val subPath = Paths.get(path, partitionItem.key).toString()

            //子空间不单独持有healthReporting和事务管理器，由主空间维护

            return PartitionCubeWorkspace(subMetadata, subPath, partitionItem)
        }
    }
}
