/*
 * Handles create, alter and drop commands for a cube dimension. Create adds a builder, raises a
 * CreateDimensionEvent with the current row count and an optional default member, repairs and
 * saves, then deletes any directories the event listed. Alter only changes the default member.
 * Drop refuses a dimension used by a data scope or a valid data rule; with rows present it hands
 * off to DropDimensionCubeWorkspaceRebuilder, otherwise it edits the builder directly, removing
 * partition and shield-rule references and renumbering positions.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilderCollection
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Creates, alters or drops a dimension of the cube. Properties: allowNull, continuousData,
 * dataFormat, indexFormat and defaultMember (the member that existing rows take).
 */
class DimensionMetadataCommand(
    private val metaCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    fun execute(): CellSet? {
        require(metaCmdInfo.metadataType == MetadataTypes.Dimension)
        // Only the cube part of the owner name is kept; it appears in error messages.
        val cubeName = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metaCmdInfo.ownerUniqueName, MetadataTypes.Dimension)[0]
        when (metaCmdInfo.action) {
            CommandTypes.create -> createDimension(cubeName)
            CommandTypes.alter -> alterDimension()
            CommandTypes.drop -> dropDimension(cubeName)
            else -> throw Res.getRuntimeException(Res.CommonException_7, metaCmdInfo.action)
        }
        return null
    }

    private fun createDimension(cubeName: String) {
        val name = metaCmdInfo.name
        StringValidator.validate(name)
        val properties = metaCmdInfo.properties
        var event: CreateDimensionEvent? = null
        cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->
            val cubeBuilder = ctx.cubeBuilder
            // A new dimension may not share a name with any existing dimension or measure.
            if (cubeBuilder.dimensions.contains(name) || cubeBuilder.measures.contains(name)) {
                throw Res.getRuntimeException(Res.DimensionMetadataCommandException_1, name, cubeName)
            }
            val dimBuilder = DimensionBuilder(name)
            // A missing property gives false, so both flags default to off.
            dimBuilder.allowNull = properties["allowNull"].toBoolean()
            dimBuilder.continuousData = properties["continuousData"].toBoolean()
            properties["dataFormat"]?.let { dimBuilder.dataFormat = it }
            properties["indexFormat"]?.let { dimBuilder.indexFormat = it }
            cubeBuilder.dimensions.add(dimBuilder)
            val defaultMember = properties["defaultMember"]
            // The current row count goes into the event; a missing or empty defaultMember is
            // passed as null.
            event = CreateDimensionEvent(cubeBuilder, dimBuilder, cubeWorkspace.rowCount,
                    if (defaultMember.isNullOrEmpty()) null else MemberBuilder(defaultMember))
            cubeWorkspace.metadataStorage.invokeEvent(event!!)
            // Gives the new dimension its position and the default member its fixed number.
            cubeBuilder.repair()
            ctx.save()
        }
        cubeWorkspace.onMetadataUpdated()
        // Directories are deleted only after save and the metadata update, so a failure before
        // then leaves them on disk.
        event?.deleteDirs?.forEach { it.deleteRecursively() }
    }

    /**
     * Only the default member can be changed; it must be a member of the dimension.
     */
    private fun alterDimension() {
        cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->
            val dimBuilder = ctx.cubeBuilder.dimensions[metaCmdInfo.name]
            for (e in metaCmdInfo.properties.entries) {
                // Any property other than defaultMember fails; entries before it may already be
                // applied to the builder, but save is not reached.
                if (e.key != "defaultMember") throw Res.getNotSupportedException(Res.MemberMetadataCommandException_6, e.key)
                // An empty value clears the default; otherwise the lookup throws for an unknown
                // member and stores the member's own spelling.
                dimBuilder.defaultMemberName = if (e.value.isEmpty()) "" else dimBuilder.members[e.value].name
            }
            ctx.save()
        }
        cubeWorkspace.onMetadataUpdated()
    }

    private fun dropDimension(cubeName: String) {
        val cube = cubeWorkspace.metadata
        val dimension = cube.dimensions[metaCmdInfo.name]
        // These checks read the live metadata, not a builder, and run before anything changes.
        cube.cubeDataScopes.firstOrNull { it.containsDimension(dimension) }?.let {
            throw RuntimeException("dimension \"${dimension.name}\" of cube \"$cubeName\" is used by cube data scope \"${it.name}\"")
        }
        if (cube.validFilterCollection.any { it.dimension == dimension }) {
            throw RuntimeException("dimension \"${dimension.name}\" of cube \"$cubeName\" is used by a valid data rule")
        }
        // Computed before any change, because both the rebuild and the drop event take it.
        val isPartitionDimension = cube.enabledPartition && cube.partitionItems.associatedDimension.contains(dimension)
        // With rows the stored data must be rewritten under the new keys, which the rebuilder
        // does; an empty cube only needs its metadata edited.
        if (cubeWorkspace.rowCount > 0) {
            DropDimensionCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, dimension, isPartitionDimension).use { it.rebuild() }
            return
        }
        cubeWorkspace.metadataStorage.createWriterContext().use { ctx ->
            val cubeBuilder = ctx.cubeBuilder
            cubeBuilder.dimensions.remove(dimension.name)
            if (isPartitionDimension) removePartitionDimension(cubeBuilder, dimension.name)
            removeDimensionInAggShieldBuilder(cubeBuilder.aggShieldRules, dimension.name)
            // Renumbering follows the removal and the partition update, and is given the builder's
            // current partition.
            cubeBuilder.dimensions.resetPosition(cubeBuilder.partition)
            cubeWorkspace.metadataStorage.invokeEvent(DropDimensionEvent(cubeWorkspace, cubeBuilder, dimension, isPartitionDimension))
            ctx.save()
        }
        cubeWorkspace.onMetadataUpdated()
    }

    companion object {
        /**
         * Takes the dimension out of every black list.
         */
        fun removeDimensionInAggShieldBuilder(rules: AggShieldRuleBuilderCollection, dimensionName: String) {
            for (rule in rules) {
                if (rule is AggShieldRuleBlackListBuilder) {
                    // Names match ignoring case; rules of other types are left alone.
                    rule.dimensions = rule.dimensions.filter { !it.equals(dimensionName, true) }.toTypedArray()
                }
            }
        }

        /**
         * Dropping the last partition dimension removes the partitioning.
         */
        internal fun removePartitionDimension(builder: CubeBuilder, dimensionName: String) {
            // Only a DimensionPartitionBuilder holds dimensions; any other partition type throws.
            val partitionBuilder = builder.partition as? DimensionPartitionBuilder ?: throw NotSupportedException()
            // Here names are compared exactly.
            val dimensions = partitionBuilder.dimensions.filter { it != dimensionName }.toTypedArray()
            // For partition dimensions Year and Org, dropping Org leaves Year; dropping Year when
            // it is the only one sets partition to null.
            if (dimensions.isEmpty()) builder.partition = null else partitionBuilder.dimensions = dimensions
        }
    }
}
