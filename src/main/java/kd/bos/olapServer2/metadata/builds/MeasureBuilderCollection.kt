/*
 * Wraps an XObjectList as a named collection of MeasureBuilder items, creating each item through
 * the factory lambda. Adding a measure repairs its global id. from copies an existing
 * MeasureCollection in, and build turns every builder into a Measure that carries its index.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.MeasureCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class MeasureBuilderCollection(items: XObjectList) : MetadataBuilderCollection<MeasureBuilder>(items, { x -> MeasureBuilder(x) }) {
    override val parentName: String
        get() = "Cube[" + CubeBuilder.getCubeName(items) + "]"

    override fun onAdding(name: String, newItem: MeasureBuilder) {
        super.onAdding(name, newItem)

        // Runs after the base checks, so only accepted items get their global id repaired.
        newItem.repairGlobalID()
    }

    fun from(source: MeasureCollection) {
        for (item in source)
            add(MeasureBuilder(item))
    }

    fun build(cubeName: String): MeasureCollection {
        return MeasureCollection(
                Array<Measure>(size) { i -> this[i].build(i) },
                cubeName)
    }
}
