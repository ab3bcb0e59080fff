/*
 * Keeps dimension filter builders and converts them from and to DimensionFilter arrays, in list
 * order.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.query.models.DimensionFilter

class XDimensionFilterBuilderCollection(items: XObjectList)
    : MetadataBuilderCollection<XDimensionFilterBuilder>(items, { XDimensionFilterBuilder(it) }) {

    fun from(source: Array<DimensionFilter>) {
        for (filter in source) add(XDimensionFilterBuilder(filter))
    }

    // Builds filter by filter, by index, so the result matches the list in length and order.
    fun build(dimensions: DimensionCollection): Array<DimensionFilter> = Array(size) { this[it].build(dimensions) }
}
