/*
 * Finds, for each cube dimension, the lowest and highest member positions used by computing units,
 * filters and multi-dimension aggregation axes. The scan methods only widen these per-dimension
 * ranges and never reset them, so all scans must finish before the create methods are called. The
 * ranges then drive a LongConverter over the per-dimension bounds and an equality comparer. That
 * comparer checks only dimensions whose range holds more than one position, and it encodes
 * single-position dimensions as fixed members.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.memoryMappedFiles.LongConverter
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter

class MemberRangeAnalyzer constructor(private val cube: Cube) {

    /**
     * Each slot's index equals its dimension's position, which is what both get operators rely on.
     */
    private val _items = Array(cube.dimensions.count) { MemberRangePredictiveValue(cube.dimensions[it]) }

    fun scanUnits(units: Iterable<IComputingUnit>) {
        val dims = cube.dimensions
        val dimSize = dims.count
        for (unit in units) {
            val target = unit.target
            for (i in 0 until dimSize) {
                val index = target[i]
                // A negative index in the target means the unit has no member on that dimension,
                // so nothing is scanned for it.
                if (index >= 0) {
                    val member = dims[i].members[index]
                    this[i].scan(member)
                }
            }
        }
    }

    fun scanFilters(filters: Iterable<DimensionFilter>) {
        for (filter in filters) {
            this[filter.dimension].scan(filter)
        }
    }

    fun scanMultiAggUnits(multiAggUnits: Iterable<MultiDimensionAggComputingUnit>) {
        for (element in multiAggUnits) {
            val axes = element.axes
            for (axis in axes) {
                this[axis.dimension].scan(axis)
            }
        }
    }

    operator fun get(dimension: Dimension): MemberRangePredictiveValue {
        return this._items[dimension.position]
    }

    operator fun get(index: Int): MemberRangePredictiveValue {
        return this._items[index]
    }

    fun tryCreateLongConverter(): LongConverter? {
        val arrays = this._items.map {
            when {
                // A dimension that was never scanned is given the full range from position 0 up to
                // its last used position. A single-position dimension gets a one-element array,
                // and any other dimension gets its [min, max] bounds.
                it.isZero -> intArrayOf(0, it.dimension.members.nextUnusedPosition - 1)
                it.isOnlyOne -> intArrayOf(it.min)
                else -> intArrayOf(it.min, it.max)
            }
        }.toTypedArray()

        val longConverter = LongConverter(arrays)
        // If the converter's maxValue is not below Long.MAX_VALUE, null is returned.
        return if (longConverter.maxValue < Long.MAX_VALUE.toBigInteger()) longConverter else null
    }

    fun createEqualityComparer(): IEqualityComparer<IDimensionKeys> {
        var count = 0
        val dimensionIndexes = ArrayList<Int>()

        for (predictive in this._items) {
            val dim = predictive.dimension
            // An unscanned dimension has min MAX_VALUE and max MIN_VALUE, so it is not isOnlyOne
            // and is also compared.
            if (!predictive.isOnlyOne) {
                dimensionIndexes.add(dim.position)
                ++count
            }
        }

        // If every dimension is single-valued, index 0 alone is compared. If none is
        // single-valued, the default comparer is used. Otherwise only the varying dimensions are
        // compared.
        val comparer = when {
            count == 0 -> TargetKeyEqualityComparer(intArrayOf(0), createSerializers())
            count == this._items.size -> DefaultEqualityComparer
            else -> TargetKeyEqualityComparer(dimensionIndexes.toIntArray(), createSerializers())
        }

        // Only the targeted comparer takes the converter, and it may be null when the ranges are
        // too wide.
        if (comparer is TargetKeyEqualityComparer) {
            comparer.converter = this.tryCreateLongConverter()
        }

        return comparer
    }

    private fun createSerializers(): Array<ZipIntSerializer> {
        val serBuilder = ZipIntArraySerializerBuilder()
        for (predictive in this._items) {
            val dim = predictive.dimension
            val members = dim.members
            // A dimension whose scans all hit one position is serialized as that fixed member
            // instead of per value.
            if (predictive.isOnlyOne) {
                serBuilder.addFixedMember(members[predictive.min])
            } else {
                serBuilder.add(dim)
            }
        }

        return serBuilder.build()
    }

    class MemberRangePredictiveValue(val dimension: Dimension) {
        /**
         * These sentinels mean "nothing scanned yet": the first scan sets both bounds to that
         * member's position.
         */
        private var _max: Int = Int.MIN_VALUE
        private var _min: Int = Int.MAX_VALUE

        val max: Int
            get() = _max

        val min: Int
            get() = _min

        /**
         * For example, if scans only ever see position 3, then min and max are both 3 and this is
         * true.
         */
        val isOnlyOne: Boolean
            get() = _min == _max

        val isZero: Boolean
            get() = _min == Int.MAX_VALUE

        fun scan(filter: DimensionFilter) {
            require(filter.dimension === this.dimension)
            for (member in filter.members) {
                scan(member)
            }
        }

        fun scan(axis: Axis) {
            require(axis.dimension === this.dimension)
            for (aggUnit in axis.units) {
                scan(aggUnit.target)
            }
            for (member in axis.fixedMembers) {
                scan(member)
            }
        }

        fun scan(member: Member) {
            val position = member.position
            if (_min > position) {
                _min = position
            }

            if (_max < position) {
                _max = position
            }
        }
    }
}
