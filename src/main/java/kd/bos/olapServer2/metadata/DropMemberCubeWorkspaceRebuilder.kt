/*
 * Rebuilds a cube workspace after some members of one dimension are dropped. reBuildMetadata marks
 * those members deleted in the builder. If more than the threshold are deleted in that dimension,
 * it removes them, renumbers the remaining members and switches to a global rebuild; otherwise the
 * rebuild stays per partition. isIncludePartition then picks only the partitions whose data touch
 * a dropped member.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

class DropMemberCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace, source: CubeWorkspace, private val dimension: Dimension, private val dropMembers: Array<Member>) : CubeWorkspaceRebuilder(olapWorkspace, source) {
    override val rebuildMode: RebuildMode
        get() = _rebuildMode
    /**
     * Starts as partition rebuild and is changed only inside reBuildMetadata, so rebuildMode
     * should be read after that call.
     */
    private var _rebuildMode: RebuildMode = RebuildMode.PARTITION_REBUILD

    companion object {

        /**
         * 全局删除成员的上限阈值
         */
        const val globalDeleteMemberThreshold = 1024
    }

    override fun reBuildMetadata(builder: CubeBuilder) {
        val dimBuilder = builder.dimensions.get(dimension.name)

        dropMembers.forEach { dm ->
            dimBuilder.members.get(dm.name).markIsDeleted()
        }
        // Counts every member already flagged deleted in the dimension, not only the members
        // dropped in this call.
        val deleteCount = dimBuilder.members.count { it.isDeleted }
        // For example, 1025 deleted members exceed 1024 and force GLOBAL_REBUILD, while exactly
        // 1024 does not.
        if (deleteCount > globalDeleteMemberThreshold) {
            _rebuildMode = RebuildMode.GLOBAL_REBUILD
            dimBuilder.members.removeIf { it.isDeleted }
            dimBuilder.members.resetFixedNumber()
        }

        MemberMetadataCommand.deleteFactorInExp(dimBuilder, dropMembers.map { it.name }.toHashSet())
    }

    override fun isIncludePartition(sourcePartitionCubeWorkSpace: AbstractCubeWorkspace): Boolean {
        val splitCount = sourcePartitionCubeWorkSpace.resourcePool.splitCount
        val rowCount = sourcePartitionCubeWorkSpace.resourcePool.rowCount
        val queryBitmap = sourcePartitionCubeWorkSpace.dataStorage.createQueryBitmap(dimension, dropMembers, splitCount, rowCount)
        // A partition is included when the bitmap built for the dropped members has any non-zero
        // value from position 0 on.
        return !queryBitmap.afterValueIsZero(0)
    }
}
