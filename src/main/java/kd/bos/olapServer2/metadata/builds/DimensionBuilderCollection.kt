package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

/**
 * The dimensions of a cube. A dimension's position is its index in the dimension keys, so positions run 0..n-1.
 */
class DimensionBuilderCollection(items: XObjectList) : MetadataBuilderCollection<DimensionBuilder>(items, { DimensionBuilder(it) }) {

    override val parentName: String
        get() = "Cube[" + CubeBuilder.getCubeName(items) + "]"

    fun from(source: DimensionCollection) {
        for (dimension in source) add(DimensionBuilder(dimension))
    }

    fun build(cubeName: String): DimensionCollection {
        val sorted = sortedBy { it.position }
        sorted.forEachIndexed { i, dimension -> require(dimension.position == i) { "$dimension has position ${dimension.position}, $i expected" } }
        return DimensionCollection(Array<Dimension>(sorted.size) { sorted[it].build() }, cubeName)
    }

    /**
     * Gives each dimension without a position the next free one, in list order, then repairs each dimension. The
     * partition dimensions are kept last, in the partition's order.
     */
    fun repair(partition: PartitionBuilder?) {
        resetPosition(partition)
        forEach { it.repair() }
    }

    /**
     * Numbers the dimensions 0..n-1 again, keeping their order, with the partition dimensions last.
     */
    fun resetPosition(partition: PartitionBuilder?) {
        val partitionDims = (partition as? DimensionPartitionBuilder)?.dimensions?.map { it.uppercase() } ?: emptyList()
        val (parts, others) = toList().partition { it.name.uppercase() in partitionDims }
        val ordered = others.sortedBy { if (it.position == Int.MIN_VALUE) Int.MAX_VALUE else it.position } +
            parts.sortedBy { partitionDims.indexOf(it.name.uppercase()) }
        ordered.forEachIndexed { i, dimension -> if (dimension.position != i) dimension.position = i }
    }

    fun endBuild(cube: Cube) {
        for (builder in this) builder.endBuild(cube, cube.dimensions[builder.name])
    }
}
