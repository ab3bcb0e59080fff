/*
 * Creates, alters or drops one valid data rule inside a single writer context. The rule list on
 * the cube builder is edited, the context is saved, and onMetadataUpdated runs after the context
 * closes. Create and alter build the rule from the command's items, storing each filter member by
 * its globalID in the current cube. Alter raises ValidDataRuleUpdateEvent first and then replaces
 * the rule by remove and add. transform maps stored IDs back to members.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.DefaultValidSetItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.XDimensionFilterBuilder
import kd.bos.olapServer2.metadata.builds.XValidSetBuilder
import kd.bos.olapServer2.metadata.events.ValidDataRuleUpdateEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Creates, alters or drops a valid data rule (owner: the cube) from DefaultValidSetItems. Filter
 * members are stored by globalID.
 */
class ValidDataRuleMetadataCommand(private val metaCmdInfo: MetadataCommandInfo, private val cubeWorkspace: CubeWorkspace) {

    fun execute(): CellSet? {
        require(metaCmdInfo.metadataType == MetadataTypes.ValidDataRule)
        val cube = cubeWorkspace.metadata
        // The first part of the validated owner name is used only in the error messages below.
        val cubeName = StringValidator.validateOwnerUniqueName(cube, metaCmdInfo.ownerUniqueName, MetadataTypes.ValidDataRule)[0]
        val name = metaCmdInfo.name
        // Any throw inside this block skips ctx.save, but use still closes the context.
        cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->
            val cubeBuilder = ctx.cubeBuilder
            val rules = cubeBuilder.validDataRules
            when (metaCmdInfo.action) {
                CommandTypes.create -> {
                    StringValidator.validate(name)
                    if (rules.contains(name)) throw RuntimeException("valid data rule \"$name\" already exists in cube \"$cubeName\"")
                    rules.add(createRuleBuilder(cube))
                }
                CommandTypes.alter -> {
                    if (!rules.contains(name)) throw RuntimeException("valid data rule \"$name\" does not exist in cube \"$cubeName\"")
                    // The parse and the event both run while the old rule is still in the builder.
                    // The remove and add come after them.
                    val dimMembers = ValidDataRuleUpdateEvent.parseAlterValidDataRule(cubeBuilder, cube, metaCmdInfo)
                    cubeWorkspace.metadataStorage.invokeEvent(ValidDataRuleUpdateEvent(cube, dimMembers))
                    // The new rule is a fresh builder over a new XObject, not the old builder
                    // edited.
                    rules.remove(name)
                    rules.add(createRuleBuilder(cube))
                }
                CommandTypes.drop -> {
                    if (!rules.contains(name)) throw RuntimeException("valid data rule \"$name\" does not exist in cube \"$cubeName\"")
                    rules.remove(name)
                }
                else -> throw Res.getRuntimeException(Res.CommonException_7, metaCmdInfo.action)
            }
            ctx.save()
        }
        // Reached only when the writer block finished without throwing.
        cubeWorkspace.onMetadataUpdated()
        return null
    }

    /**
     * Each DefaultValidSetItem becomes one valid set, and each of its filters becomes one
     * dimension filter. Any other item type throws. For example, a filter on Org with values
     * [East, West] stores the dimension name Org and the globalID strings of those two members.
     */
    private fun createRuleBuilder(cube: Cube): DefaultValidDataRuleBuilder {
        val rule = DefaultValidDataRuleBuilder(metaCmdInfo.name)
        for (item in metaCmdInfo.items) {
            if (item !is DefaultValidSetItem) throw Res.getRuntimeException(Res.MemberMetadataCommandException_1, item::class.java)
            val validSet = XValidSetBuilder()
            for (filter in item.filters) {
                val dimension = cube.dimensions[filter.name]
                validSet.filterItems.add(XDimensionFilterBuilder().also { f ->
                    f.dimension = dimension.name
                    // Members are stored as globalID strings, which transform and
                    // DimensionFilterPropertiesJsonSerializer read back with UUID.fromString.
                    f.members = filter.values.map { dimension.members[it].globalID.toString() }.toTypedArray()
                })
            }
            rule.validSets.add(validSet)
        }
        return rule
    }

    companion object {
        /**
         * Turns dimension names and member globalID strings into dimensions and members; unknown
         * members are left out.
         */
        fun transform(cube: Cube, map: Map<String, Set<String>>): Map<Dimension, Array<Member>> {
            val result = HashMap<Dimension, Array<Member>>()
            for ((dimensionName, ids) in map) {
                val dimension = cube.dimensions[dimensionName]
                // Because tryGet drops unknown IDs, a dimension whose IDs all miss maps to an
                // empty array rather than being left out. A malformed ID string makes
                // UUID.fromString throw.
                result[dimension] = ids.mapNotNull { dimension.members.tryGet(UUID.fromString(it)) }.toTypedArray()
            }
            return result
        }
    }
}
