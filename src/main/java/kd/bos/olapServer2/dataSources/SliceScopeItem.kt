/*
 * Defines a data scope as a set of per-dimension filters that list member names. createBuilder
 * turns it into a SliceScopeBuilder with one slice per filter, giving the dimension name and the
 * members as global ID strings. Every filter's dimension and member names are looked up in the
 * given cube builder.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder
import kd.bos.olapServer2.metadata.builds.SliceScopeBuilder
import kd.bos.olapServer2.metadata.builds.XDimensionFilterBuilder

class SliceScopeItem : CubeDataScopeItem {
    @JsonProperty("slices")
    private var _slices: MutableList<DimensionFilterItem>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var slices: MutableList<DimensionFilterItem>
        get() {
            // Same lazy pattern as other list properties: the first read stores an empty list, so
            // later additions persist.
            return _slices ?: run {
                _slices = mutableListOf()
                return _slices!!
            }
        }
        set(value) {
            _slices = value
        }

    constructor() : this("")

    constructor(name: String) : super(name)

    override fun createBuilder(cubeBuilder: CubeBuilder): CubeDataScopeBuilder {
        val builder = SliceScopeBuilder()
        initSliceScopeBuilder(cubeBuilder, builder)
        return builder
    }

    private fun initSliceScopeBuilder(cubeBuilder: CubeBuilder, sliceScopeBuilder: SliceScopeBuilder) {
        sliceScopeBuilder.name = name
        for (filterItem in slices) {
            val slice = XDimensionFilterBuilder()
            val dimension = cubeBuilder.dimensions[filterItem.name]
            val members = dimension.members
            // This runs once per filter item, even when two filters name the same dimension, and
            // it runs before the name lookups below.
            members.buildNameIndexes()
            slice.dimension = filterItem.name
            // Names map in order to global IDs, so values ["A","B"] with IDs 5 and 9 give
            // ["5","9"].
            slice.members = filterItem.values.map { members[it].globalID.toString() }.toTypedArray()
            sliceScopeBuilder.slices.add(slice)
        }
    }
}
