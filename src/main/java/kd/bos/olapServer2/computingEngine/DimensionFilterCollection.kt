/*
 * Tracks, for each dimension of a cube, the filter restricting it, in an array indexed by
 * dimension position where null means that dimension has no filter. The factory merges raw filter
 * items that name the same dimension into one frozen DimensionFilter and counts the non-null
 * slots. Lookups by dimension, position or name read that array directly, and iteration walks it
 * while skipping the null slots. The count kept beside the array is what size and isEmpty report.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.query.models.DimensionFilter

class DimensionFilterCollection private constructor(
      val dimensions : DimensionCollection
    , private val _itemsByDimIndex : Array<DimensionFilter?>
    , private val count : Int
) : Collection<DimensionFilter>, IDimensionFilterCollection {

    init {
        // The number of filters can never exceed the number of dimension slots.
        require(0 <= count && count <= _itemsByDimIndex.size)
    }

    companion object {
        /**
         * Items naming the same dimension merge into one filter. For example, A=[x] followed by
         * A=[y] yields one filter on A holding x and y, and size 1.
         */
        fun from(dims: DimensionCollection, filters: List<DimensionFilterItem>): DimensionFilterCollection {
            var size = 0
            val items = arrayOfNulls<DimensionFilter>(dims.count)
            for(filter in filters) {
                val dim = dims[filter.name]
                val members = dim.members
                val item = items[dim.position] ?: run {
                    val newItem = DimensionFilter(dim)
                    items[dim.position] = newItem
                    size++
                    newItem
                }

                for(m in filter.values) {
                    item.members.add(members[m])
                }
            }

            // Freezing happens only after every item has added its members, so a filter assembled
            // from several items is complete before it is frozen.
            for(it in items) {
                it?.freeze()
            }
            return DimensionFilterCollection(dims, items, size)
        }

        fun from(dimensions : DimensionCollection, filterArray: Array<DimensionFilter?>) : DimensionFilterCollection {
            // The caller supplies a position-indexed array as is, and size becomes the number of
            // its non-null slots.
            val size = filterArray.count { it != null }
            return DimensionFilterCollection(dimensions, filterArray, size)
        }
    }

    constructor() : this(DimensionCollection(emptyArray(), ""), emptyArray(), 0)

    override val size: Int
        get() = this.count

    override fun isEmpty() = size == 0

    /**
     * A collection with no filters is not an empty scope. Otherwise any filter that allows zero
     * members makes the whole scope empty.
     */
    override fun isEmptyScope(): Boolean {
        if(size == 0) {
            return false
        }

        for(filter in this._itemsByDimIndex) {
            if(filter != null && filter.members.isEmpty()) {
                return true
            }
        }

        return false
    }

    override fun iterator(): Iterator<DimensionFilter> = Itr(this._itemsByDimIndex)

    fun contains(dimension: Dimension) = this[dimension] != null

    override fun contains(element: DimensionFilter) = this._itemsByDimIndex.contains(element)

    override fun containsAll(elements: Collection<DimensionFilter>): Boolean {
        return this._itemsByDimIndex.filterNotNull().containsAll(elements)
    }

    operator fun get(dimension: Dimension) = this.getByDimensionPosition(dimension.position)

    internal fun getByName(dimensionName: String): DimensionFilter? {
        // Names are matched ignoring case, and the first matching slot in position order wins.
        return this._itemsByDimIndex.firstOrNull { it?.dimension?.name.equals(dimensionName, true) }
    }

    fun getByDimensionPosition(dimensionPosition: Int): DimensionFilter? {
        // A position past the end of the array reads as "no filter" rather than failing.
        return if (dimensionPosition < this._itemsByDimIndex.size) this._itemsByDimIndex[dimensionPosition] else null
    }

    private class Itr(private val items: Array<DimensionFilter?>) : Iterator<DimensionFilter> {
        private var cursor = 0 // index of next element to return
        init {
            // This call moves the cursor onto the first non-null slot before any next() is made.
            this.hasNext()
        }

        /**
         * This relies on hasNext having already moved the cursor onto a non-null slot.
         */
        override fun next(): DimensionFilter {
            val i = this.cursor
            if (i >= this.items.size){
                throw NoSuchElementException()
            }
            this.cursor = i + 1
            return this.items[i] as DimensionFilter
        }

        // moves the cursor forward to the next non-null slot
        override fun hasNext(): Boolean {
            var i = this.cursor
            while(i < this.items.size) {
                if(this.items[i] != null) {
                    this.cursor = i
                    return true
                }
                ++i
            }

            this.cursor = i
            return false
        }
    }

    fun getDimensionNames(): Iterable<String> = this.map{ it.dimension.name }
}
