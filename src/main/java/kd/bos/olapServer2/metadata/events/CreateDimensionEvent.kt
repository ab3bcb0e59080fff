/*
 * Metadata event that carries the cube and dimension builders, a mutable row count and an optional
 * default member builder. It also keeps a list of directories that callers add one at a time
 * through addDeleteDir.
 */
package kd.bos.olapServer2.metadata.events

import java.io.File

import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
class CreateDimensionEvent (
    val cubeBuilder: CubeBuilder,
    val dimBuilder: DimensionBuilder,
    var rowCount: Long,
    var defaultMemberBuilder: MemberBuilder? = null
) : MetadataEvent() {
    private var _deleteDirs: MutableList<File>? = null

    fun addDeleteDir(deleteDir:File){
        // The list is created on the first call, so deleteDirs stays null until at least one
        // directory has been added.
        _deleteDirs?.add(deleteDir) ?: run {
            _deleteDirs = mutableListOf(deleteDir)
        }
    }
    val deleteDirs: MutableList<File>?
        get() {
            return _deleteDirs
        }
}
