/*
 * Metadata event that carries the cube and dimension builders, an array of member builders, a row
 * count and a default flag that is false unless given.
 */
package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

@Suppress("MemberVisibilityCanBePrivate")
class CreateMemberEvent (
    val cubeBuilder: CubeBuilder,
    val dimBuilder: DimensionBuilder,
    val memberBuilders: Array<MemberBuilder>,
    val rowCount: Long,
    val isDefault: Boolean = false
) : MetadataEvent()  {

    /**
     * This constructor wraps a single member builder in a one-element array, so consumers always
     * read memberBuilders whichever constructor was used.
     */
    constructor(cubeBuilder: CubeBuilder,
                dimBuilder: DimensionBuilder,
                memberBuilder: MemberBuilder,
                rowCount: Long,
                isDefault: Boolean = false
    ) : this(cubeBuilder, dimBuilder, arrayOf(memberBuilder), rowCount, isDefault)
}
