/*
 * Records the members affected by a valid-data-rule change, per dimension, and which partition
 * positions to skip or to refresh as bitmaps. Callers mark positions through markSkipPartitions
 * and markSetBitMapPartitions, and onlyUpdateMetadata reports whether any bitmap position was
 * marked. The companion parseAlterValidDataRule gathers the filter members of every valid set in
 * the named rule of the cube builder. It then passes them to
 * ValidDataRuleMetadataCommand.transform, which produces the Dimension-to-Member arrays.
 */
package kd.bos.olapServer2.metadata.events

import java.util.BitSet
import java.util.HashMap
import java.util.HashSet

import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.collections.objectModel.ImmutableArray
import kd.bos.olapServer2.dataSources.DefaultValidSetItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.ValidDataRuleMetadataCommand
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.XValidSetBuilder

@Suppress("MemberVisibilityCanBePrivate")
class ValidDataRuleUpdateEvent(
    cube: Cube,
    val dimMembers: Map<Dimension, Array<Member>>
) : MetadataEvent() {

    /**
     * This is null when the cube has partitioning disabled; otherwise it holds the partition
     * items' associated dimensions wrapped in an ImmutableArray, evaluated once at construction.
     */
    val partitionDimensions: IImmutableCollection<Dimension>? =
        if (cube.enabledPartition) ImmutableArray(cube.partitionItems.associatedDimension) else null

    /**
     * Positions index skipPartitions directly, and marking a position that is already set changes
     * nothing.
     */
    fun markSkipPartitions(position: Int) {
        skipPartitions[position] = true
    }

    fun markSetBitMapPartitions(position: Int) {
        // The bit set is allocated on first use, so onlyUpdateMetadata stays true until some
        // position is marked.
        val bits = _setBitMapPartitions ?: BitSet().also { _setBitMapPartitions = it }
        bits[position] = true
    }

    val skipPartitions = BitSet()
    private var _setBitMapPartitions: BitSet? = null

    // True when no partition has been marked for a bitmap update
    val onlyUpdateMetadata get() = _setBitMapPartitions?.isEmpty() ?: true

    companion object {
        // Per upper-cased dimension name, the global IDs of command filter members that also occur in the existing valid set
        private fun getCommandMap(
            existItem: XValidSetBuilder,
            commandItem: DefaultValidSetItem,
            cube: Cube
        ): HashMap<String, HashSet<String>> {
            // existMap collects every member string of the existing valid set under its
            // upper-cased dimension name, merging filter items that name the same dimension.
            val filterMap = HashMap<String, HashSet<String>>()
            val existMap = HashMap<String, HashSet<String>>()
            existItem.filterItems.forEach {
                val dimUpperName = it.dimension.uppercase()
                val members = it.members

                existMap[dimUpperName]?.addAll(members) ?: kotlin.run {
                    val set = HashSet<String>()
                    set.addAll(members)
                    existMap[dimUpperName] = set
                }
            }
            commandItem.filters.forEach { filterItem ->
                val dimUpperName = filterItem.name.uppercase()
                // A command filter on a dimension that the existing set never mentions is skipped
                // and gets no entry in the result.
                val existMembersUUID = existMap[dimUpperName] ?: kotlin.run {
                    return@forEach
                }
                val uuids = HashSet<String>()
                val members = filterItem.values
                // Values that tryGet cannot resolve are dropped; for example, values A and B,
                // where only A exists and its global ID is in existMap, yield a one-element set.
                val dimensionMembers = cube.dimensions[dimUpperName].members

                members.forEach {
                    dimensionMembers.tryGet(it)?.let { member ->
                        val globalUUID = member.globalID.toString()
                        if (existMembersUUID.contains(globalUUID)) {
                            uuids.add(globalUUID)
                        }
                    }
                }
                // Two command filters on the same dimension have their matches unioned, so the
                // second does not overwrite the first.
                val memberUUIDs = filterMap[dimUpperName]
                if (memberUUIDs != null) {
                    memberUUIDs.addAll(uuids)
                } else {
                    filterMap[dimUpperName] = uuids.toHashSet()
                }
            }
            return filterMap
        }

        /**
         * If no rule with this name exists, transform receives an empty map.
         */
        fun parseAlterValidDataRule(cubeBuilder: CubeBuilder, cube: Cube, commandInfo: MetadataCommandInfo)
                : Map<Dimension, Array<Member>> {
            val map = HashMap<String, HashSet<String>>()

            commandInfo.name.let { ruleName ->
                cubeBuilder.validDataRules.tryGet(ruleName)?.let { rule ->
                    val builder = (rule as DefaultValidDataRuleBuilder)
                    // Keys are the filter items' dimension strings exactly as stored, not
                    // upper-cased, and members of one dimension are merged across all valid sets.
                    builder.validSets.forEach { validSet ->
                        validSet.filterItems.forEach { filterItem ->
                            map[filterItem.dimension]?.addAll(filterItem.members) ?: kotlin.run {
                                map[filterItem.dimension] = filterItem.members.toHashSet()
                            }
                        }
                    }
                }
            }

            return ValidDataRuleMetadataCommand.transform(cube, map)
        }
    }
}
