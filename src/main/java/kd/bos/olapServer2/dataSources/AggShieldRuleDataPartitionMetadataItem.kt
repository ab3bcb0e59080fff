package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder

/**
 * A data partition rule over the "Period" dimension: the past periods are kept apart from the others.
 */
class AggShieldRuleDataPartitionMetadataItem(name: String) : AggShieldRuleMetadataItem(name) {
    constructor() : this("")

    var pastPeriods: Array<String> = arrayOf()

    fun createBuilder(cubeBuilder: CubeBuilder, metadataCommandInfo: MetadataCommandInfo): AggShieldRuleBuilder {
        // The rule is built against the "Period" dimension: the lookup throws when the cube has none.
        cubeBuilder.dimensions["Period"]
        return AggShieldRuleDataPartitionBuilder(name).also { it.pastPeriods = pastPeriods }
    }
}
