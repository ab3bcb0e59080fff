package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder

/**
 * A black list rule: the named dimensions are not aggregated.
 */
class AggShieldRuleBlackListMetadataItem(name: String) : AggShieldRuleMetadataItem(name) {
    constructor() : this("")

    var dimensions: MutableList<String> = ArrayList()

    fun createBuilder(cubeBuilder: CubeBuilder, metadataCommandInfo: MetadataCommandInfo): AggShieldRuleBuilder {
        // Each dimension must exist: the lookup throws for a missing one.
        for (dimension in dimensions) cubeBuilder.dimensions[dimension]
        return AggShieldRuleBlackListBuilder(name).also { it.dimensions = dimensions.toTypedArray() }
    }
}
