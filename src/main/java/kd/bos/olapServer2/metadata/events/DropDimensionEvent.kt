package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * A dimension dropped from a cube without rows.
 */
@Suppress("MemberVisibilityCanBePrivate")
class DropDimensionEvent(
    val cubeWorkspace: CubeWorkspace,
    val cubeBuilder: CubeBuilder,
    val dimension: Dimension,
    val isPartitionDimension: Boolean
) : MetadataEvent()
