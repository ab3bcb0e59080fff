/*
 * Converts a cube's properties to builders and back, one builder per name and value pair.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.PropertyValueCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class PropertyValueBuilderCollection(items: XObjectList)
    : MetadataBuilderCollection<PropertyValueBuilder>(items, { PropertyValueBuilder(it) }) {

    fun from(source: PropertyValueCollection) {
        for ((name, value) in source) add(PropertyValueBuilder(name, value))
    }

    // Adding refuses a name already present, ignoring case, so each key here is distinct; the map
    // keeps list order.
    fun build(): PropertyValueCollection = PropertyValueCollection(associate { it.name to it.value })
}
