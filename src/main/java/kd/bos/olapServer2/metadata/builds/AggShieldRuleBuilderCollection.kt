/*
 * Keeps shield rule builders in an XObjectList, fills it from an existing rule collection and
 * builds a rule collection from it.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.AggShieldRuleCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class AggShieldRuleBuilderCollection(items: XObjectList)
    : MetadataBuilderCollection<AggShieldRuleBuilder>(items, {AggShieldRuleBuilder.select(it)}) {

    override val parentName: String
        get() = "Cube[" + CubeBuilder.getCubeName(items) + "]"

    fun from(source: AggShieldRuleCollection) {
        for(item in source) {
            // When from cannot convert a rule it returns null, and that rule is skipped rather
            // than added.
            add(AggShieldRuleBuilder.from(item)?: continue)
        }
    }

    // The built array keeps the builders' order, index for index.
    fun build(cubeName: String, dimCol: DimensionCollection): AggShieldRuleCollection {
        return AggShieldRuleCollection(
            Array(size) { get(it).build(dimCol) },
            dimCol,
            cubeName
        )
    }
}
