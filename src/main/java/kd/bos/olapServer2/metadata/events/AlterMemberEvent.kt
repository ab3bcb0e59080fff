/*
 * Metadata event that carries the cube and dimension builders, an immutable property bag and the
 * list of member builders that the alteration concerns.
 */
package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
class AlterMemberEvent (
    val cubeBuilder: CubeBuilder,
    val dimBuilder: DimensionBuilder,
    val propertyBag: ImmutablePropertyBag,
    val alterMembers: List<MemberBuilder>
) : MetadataEvent()
