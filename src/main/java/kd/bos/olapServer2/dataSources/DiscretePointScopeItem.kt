/*
 * Turns point strings into the packed byte form of a discrete point scope. The named dimensions
 * are looked up in the cube builder, a MutableDiscretePointScope is loaded from existing bytes,
 * points are added or removed, and the saved bytes are returned; createBuilder starts from empty
 * bytes.
 */
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.metadata.MutableDiscretePointScope
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.DiscretePointScopeBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

/**
 * A scope of single points. Each point is written "member1,member2", with member names in the order of dimensions;
 * "*" stands for every member when points are dropped.
 */
class DiscretePointScopeItem(name: String) : CubeDataScopeItem(name) {
    constructor() : this("")

    var dimensions: MutableList<String> = ArrayList()

    var points: MutableList<String> = ArrayList()

    private fun createScope(cubeBuilder: CubeBuilder): MutableDiscretePointScope<DimensionBuilder, MemberBuilder> {
        // The scope's dimensions follow the order of the dimensions list, which is the order
        // member names take within each point.
        val dims = Array(dimensions.size) { cubeBuilder.dimensions[dimensions[it]] }
        return MutableDiscretePointScope(dims, cubeBuilder.dimensions.size, name)
    }

    fun addBuilderPoint(cubeBuilder: CubeBuilder, oldPoint: ByteArray): ByteArray {
        val scope = createScope(cubeBuilder)
        // Old points are read before the changes, so existing points are kept and the changes
        // apply on top.
        scope.read(oldPoint)
        for (point in points) scope.put(point)
        return scope.save()
    }

    fun dropBuilderPoint(cubeBuilder: CubeBuilder, oldPoint: ByteArray): ByteArray {
        val scope = createScope(cubeBuilder)
        scope.read(oldPoint)
        for (point in points) scope.remove(point)
        return scope.save()
    }

    override fun createBuilder(cubeBuilder: CubeBuilder): CubeDataScopeBuilder {
        val builder = DiscretePointScopeBuilder()
        builder.name = name
        builder.dimensions = dimensions.toTypedArray()
        builder.points = addBuilderPoint(cubeBuilder, ByteArray(0))
        return builder
    }
}
