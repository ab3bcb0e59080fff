/*
 * Holds a cube's valid-data-rule builders, wrapping stored items as DefaultValidDataRuleBuilder,
 * together with a resource version stamp. It builds them into a ValidDataRuleCollection in list
 * order. The stamp starts as the creation time, and from replaces it with the source's stamp after
 * appending the source's rules.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.ValidDataRule
import kd.bos.olapServer2.metadata.ValidDataRuleCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class ValidDataRuleBuilderCollection(items: XObjectList) : MetadataBuilderCollection<ValidDataRuleBuilder>(
        items,
        {x -> DefaultValidDataRuleBuilder(x) })
{
    private var validDataRuleResourceVersion = System.currentTimeMillis()

    override val parentName: String
        get() = "Cube[${CubeBuilder.getCubeName(items)}]"

    fun from(source: ValidDataRuleCollection) {
        source
                .forEach{
                    // Rules for which ValidDataRuleBuilder.from returns null are skipped, and
                    // return@forEach moves on to the next rule.
                    this.add(ValidDataRuleBuilder.from(it) ?: return@forEach)
                }
        validDataRuleResourceVersion = source.validDataRuleResourceVersion
    }

    fun build(cubeName: String, dimCol: DimensionCollection): ValidDataRuleCollection {

        return ValidDataRuleCollection(
                Array<ValidDataRule>(size) { get(it).build(dimCol) },
                cubeName
        ).also { it.validDataRuleResourceVersion = validDataRuleResourceVersion }
    }
}
