/*
 * Moves a cube's partition layout between its stored XObject and builder form, choosing the
 * subclass from a type string. Jackson reads the same "type" property for JSON, while the two
 * select functions read and write it in the XObject. A new layout therefore needs its string in
 * the annotation and in both functions. from turns built partition metadata back into a builder,
 * and an empty layout becomes null.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.partitions.DimensionPartitionMetadata
import kd.bos.olapServer2.metadata.partitions.EmptyCubePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.ICubePartitionMetadata
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

/**
 * The partition layout of a cube. The "type" names must match the strings of both select functions.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(JsonSubTypes.Type(value = DimensionPartitionBuilder::class, name = "dimensionPartition.v1"))
abstract class PartitionBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView {
    /**
     * Turns the layout into partition metadata against the cube's dimensions.
     */
    abstract fun build(dimensions: DimensionCollection): ICubePartitionMetadata

    companion object {
        /**
         * Holds the layout's type string inside the XObject.
         */
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 251)

        fun select(xObj: XObject?): PartitionBuilder? {
            if (xObj == null) return null
            // Any string other than the one known type throws a not-supported error whose message
            // carries the current version.
            return when (xObj.getValue(TYPE_FIELD)) {
                "dimensionPartition.v1" -> DimensionPartitionBuilder(xObj)
                else -> throw Res.getNotSupportedException(Res.CommonException_10, Version.currentVersion.toString())
            }
        }

        fun select(builder: PartitionBuilder?): XObject? {
            // Stamps the type string onto the builder's own XObject before returning it, so the
            // stored object always carries its type; null maps to null.
            when (builder) {
                null -> return null
                is DimensionPartitionBuilder -> builder.x.setValue(TYPE_FIELD, "dimensionPartition.v1")
                else -> throw NotSupportedException()
            }
            return builder.x
        }

        /**
         * An empty layout has no builder and maps to null, which select(builder) turns back into a
         * null XObject.
         */
        fun from(source: ICubePartitionMetadata): PartitionBuilder? = when (source) {
            is EmptyCubePartitionMetadata -> null
            is DimensionPartitionMetadata<*> -> DimensionPartitionBuilder(source)
            else -> throw NotSupportedException()
        }
    }
}
