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
     * Gives each dimension without a position the next free one, in list order, then repairs each dimension.
     */
    fun repair(partition: PartitionBuilder?) {
        var next = (map { it.position }.filter { it != Int.MIN_VALUE }.maxOrNull() ?: -1) + 1
        for (dimension in this) {
            if (dimension.position == Int.MIN_VALUE) dimension.position = next++
            dimension.repair()
        }
    }

    /**
     * Numbers the dimensions 0..n-1 again, keeping their order, except that the partition's
     * dimensions come last, in the partition's order, as partition sub-cubes need.
     */
    fun resetPosition(partition: PartitionBuilder?) {
        val marks = (partition as? DimensionPartitionBuilder)?.dimensions ?: emptyArray()
        sortedBy { it.position }.sortedBy { d -> marks.indexOfFirst { it.equals(d.name, true) } }
            .forEachIndexed { i, dimension -> dimension.position = i }
    }

    fun endBuild(cube: Cube) {
        for (builder in this) builder.endBuild(cube, cube.dimensions[builder.name])
    }
}
