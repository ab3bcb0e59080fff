package kd.bos.olapServer2.metadata.events

import java.io.File

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * Storages set hasReference when stored rows use a dropped member, and add the folders to delete
 * once the drop is saved.
 */
@Suppress("MemberVisibilityCanBePrivate")
class DropMemberEvent(
    val uri: String,
    val dimension: Dimension,
    val isPartitionDimension: Boolean,
    val dropMembers: Array<Member>,
    val allowDropReferenced: Boolean
) : MetadataEvent() {
    var hasReference: Boolean = false

    private var _deleteDirs: MutableList<File>? = null

    fun addDeleteDir(deleteDir: File) {
        _deleteDirs?.add(deleteDir) ?: run {
            _deleteDirs = mutableListOf(deleteDir)
        }
    }

    val deleteDirs: List<File>?
        get() = _deleteDirs
}
