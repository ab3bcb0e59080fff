/*
 * Keeps factor builders in an XObjectList. The from method appends one new builder per source
 * AggFactor, in order, after any existing entries.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class AggFactorBuilderCollection(items: XObjectList)
    : MetadataBuilderCollection<AggFactorBuilder>(items, {AggFactorBuilder(it)}) {

    fun from(source: List<AggFactor>) {
        for (factor in source) {

            add(AggFactorBuilder(factor))
        }
    }
}
