/*
 * Groups dimension keys by a chosen subset of dimension positions. equals and getHashCode read
 * only those positions, so keys that differ elsewhere fall into one group, and because both read
 * the same positions, equal keys get equal hashes. The companion picks the comparer: a filter list
 * is scanned by a MemberRangeAnalyzer, and a list of kept positions becomes either this class or
 * the default comparer.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.metadata.Cube

class TargetKeyEqualityComparer(private val dimensionIndexes: IntArray, val serializers: Array<ZipIntSerializer>)
    : IEqualityComparer<IDimensionKeys> {
    var converter: ILongConverter<IntArray>? = null

    companion object {

        fun buildFromFilter(cube: Cube, filter: List<DimensionFilterItem>): IEqualityComparer<IDimensionKeys> {
            val analyzer = MemberRangeAnalyzer(cube)
            analyzer.scanFilters(DimensionFilterCollection.from(cube.dimensions, filter))
            return analyzer.createEqualityComparer()
        }

        internal fun createTargetKeyEqualityComparer(
            dimensionCount: Int,
            serBuilder: ZipIntArraySerializerBuilder,
            dimensionIndexes: List<Int>
        ): IEqualityComparer<IDimensionKeys> {
            val serializers = serBuilder.build()
            return when {
                dimensionIndexes.isEmpty() -> {
                    // 全聚合
                    TargetKeyEqualityComparer(intArrayOf(0), serializers)
                }
                // When every dimension is kept, keys must match in full, so the default comparer
                // is used instead.
                dimensionIndexes.size == dimensionCount -> {
                    DefaultEqualityComparer
                }
                else -> {
                    TargetKeyEqualityComparer(dimensionIndexes.toIntArray(), serializers)
                }
            }
        }
    }

    init {
        require(dimensionIndexes.isNotEmpty())
    }

    override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean {
        for (i in this.dimensionIndexes) {
            if (x[i] != y[i])
                return false
        }
        return true
    }

    override fun getHashCode(obj: IDimensionKeys): Long {
        var result = 1L
        for (i in this.dimensionIndexes) {
            val memberId = obj[i].toLong()
            // Example with positions [1,3] and members 2 and 5: 4999559*1+2 = 4999561, then
            // 4999559*4999561+5 = 24995600193604; with more positions the product wraps on Long
            // overflow.
            result = 4999559 * result + memberId
        }
        return result
    }
}
