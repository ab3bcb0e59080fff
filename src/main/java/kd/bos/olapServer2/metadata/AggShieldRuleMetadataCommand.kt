/*
 * Applies a create, drop or repair command for aggregation shield rules to a cube. It validates
 * the owner name, opens a metadata writer context, applies every item to the cube builder and
 * saves it. Only after that block completes is the workspace notified of the metadata change.
 * Every item must be an AggShieldRuleMetadataItem; any other item, unknown action or validation
 * failure throws before save is reached.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.AggShieldRuleBlackListMetadataItem
import kd.bos.olapServer2.dataSources.AggShieldRuleDataPartitionMetadataItem
import kd.bos.olapServer2.dataSources.AggShieldRuleMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class AggShieldRuleMetadataCommand(
    private val metadataCommandInfo: MetadataCommandInfo,
    private val cubeWorkspace: CubeWorkspace
) {

    fun execute(): CellSet? {
        // require throws IllegalArgumentException when the command is for another metadata type.
        require(metadataCommandInfo.metadataType == MetadataTypes.AggShieldRule)
        val list=
            StringValidator.validateOwnerUniqueName(
                this.cubeWorkspace.metadata,
                this.metadataCommandInfo.ownerUniqueName,
                MetadataTypes.AggShieldRule
            )
        // The first element of the validated owner name is the cube name, which the handlers use
        // only in error messages.
        val cubeName = list[0]

        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder: CubeBuilder = context.cubeBuilder

            // An unknown action throws before save, so the builder changes are not saved.
            when {
                this.metadataCommandInfo.action == CommandTypes.create -> {
                    createAggShieldRule(cubeBuilder, cubeName)
                }
                this.metadataCommandInfo.action == CommandTypes.drop -> {
                    dropAggShieldRule(cubeBuilder, cubeName)
                }
                this.metadataCommandInfo.action == CommandTypes.repair -> {
                    repairAggShieldRule(cubeBuilder, cubeName)
                }
                else -> {
                    throw Res.getRuntimeException(
                        Res.CommonException_7,
                        this.metadataCommandInfo.action
                    )
                }
            }
            context.save()
        }
        cubeWorkspace.onMetadataUpdated()
        // Metadata commands return no result set.
        return null
    }

    private fun createAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        // Items are applied in order; a second item with the same name fails the duplicate check
        // because the first was already added.
        for (item in metadataCommandInfo.items) {
            if(item is AggShieldRuleMetadataItem){
                cubeBuilder.aggShieldRules.add(
                    this.createAggShieldRuleBuilder(cubeName, cubeBuilder, item)
                )
            }else{
                throw Res.getRuntimeException(
                    Res.AggShieldRuleMetadataCommandException_4,
                    this.metadataCommandInfo
                )
            }
        }
    }

    private fun createAggShieldRuleBuilder(
        cubeName: String,
        cubeBuilder: CubeBuilder,
        item: AggShieldRuleMetadataItem
    ): AggShieldRuleBuilder {
        val ruleName = item.name
        StringValidator.validate(ruleName)
        // Creating a rule whose name already exists in the cube is rejected.
        if (cubeBuilder.aggShieldRules.contains(ruleName)) {
            throw Res.getRuntimeException(
                Res.AggShieldRuleMetadataCommandException_1,
                cubeName,
                ruleName
            )
        }
        // Only the black-list and data-partition item kinds can produce a builder; any other kind
        // falls through to the error below.
        when (item) {
            is AggShieldRuleBlackListMetadataItem -> {
                return item.createBuilder(cubeBuilder, metadataCommandInfo)
            }
            is AggShieldRuleDataPartitionMetadataItem -> {
                return item.createBuilder(cubeBuilder, metadataCommandInfo)
            }
        }
        throw Res.getRuntimeException(
            Res.AggShieldRuleMetadataCommandException_4,
            this.metadataCommandInfo
        )
    }

    private fun dropAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        for (item in metadataCommandInfo.items) {
            if (item is AggShieldRuleMetadataItem) {
                val ruleName = item.name
                StringValidator.validate(ruleName)

                // Dropping requires the rule to exist.
                if (!cubeBuilder.aggShieldRules.contains(ruleName)) {
                    throw Res.getRuntimeException(
                        Res.AggShieldRuleMetadataCommandException_5,
                        cubeName,
                        ruleName
                    )
                }

                // A rule still referenced by any member of any dimension, matched ignoring case,
                // cannot be dropped.
                for (dimension in cubeBuilder.dimensions) {
                    for (member in dimension.members) {
                        if (ruleName.equals(member.aggShieldRule, ignoreCase = true)) {
                            throw Res.getRuntimeException(
                                Res.AggShieldRuleMetadataCommandException_6,
                                cubeName,
                                dimension.name,
                                member.name,
                                ruleName
                            )
                        }
                    }
                }

                cubeBuilder.aggShieldRules.remove(ruleName)
            } else {
                throw Res.getRuntimeException(
                    Res.AggShieldRuleMetadataCommandException_4,
                    this.metadataCommandInfo
                )
            }
        }
    }

    /**
     * Replaces an existing rule with one rebuilt from the item under the same name; members that
     * reference the name are not checked because the name does not change.
     */
    private fun repairAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        for (item in metadataCommandInfo.items) {
            if(item is AggShieldRuleMetadataItem){
                val ruleName = item.name
                StringValidator.validate(ruleName)
                if (!cubeBuilder.aggShieldRules.contains(ruleName)) {
                    throw Res.getRuntimeException(
                        Res.AggShieldRuleMetadataCommandException_5,
                        cubeName,
                        ruleName
                    )
                }
                // The old rule is removed first so the duplicate-name check in
                // createAggShieldRuleBuilder passes for the new one.
                cubeBuilder.aggShieldRules.remove(ruleName)
                val newRuleBuilder = this.createAggShieldRuleBuilder(cubeName, cubeBuilder, item)
                cubeBuilder.aggShieldRules.add(newRuleBuilder)
            }else{
                throw Res.getRuntimeException(
                    Res.AggShieldRuleMetadataCommandException_4,
                    this.metadataCommandInfo
                )
            }
        }
    }
}
