package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.partitions.DimensionPartitionMetadata
import kd.bos.olapServer2.metadata.partitions.ICubePartitionMetadata
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.JsonHelper

/**
 * Partitions the cube by the members of consecutive dimensions, named in order.
 */
class DimensionPartitionBuilder(x: XObject) : PartitionBuilder(x) {
    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    constructor(source: DimensionPartitionMetadata<*>) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            dimensions = source.partitionDims.map { it.name }.toTypedArray()
        }
    }

    /**
     * Stored as one JSON string, so changing an element of the result changes nothing until it is assigned back.
     */
    var dimensions: Array<String>
        get() = JsonHelper.mapper.readValue(x.getValue(DIMENSIONS_FIELD), Array<String>::class.java)
        set(value) = x.setValue(DIMENSIONS_FIELD, JsonHelper.mapper.writeValueAsString(value))

    override fun build(dimensions: DimensionCollection): ICubePartitionMetadata =
        DimensionPartitionMetadata.create(x.id, this.dimensions.map { dimensions[it] }.toTypedArray())

    companion object {
        val DIMENSIONS_FIELD = XSystemFieldContainer.registerNotNullStringField("dimensions", 252, "[]")
    }
}
