/*
 * Keeps the editable definition of a discrete-point cube data scope inside an XObject, with the
 * dimension names stored as a JSON string and the points stored as raw bytes in two registered
 * system fields. build resolves each stored dimension name against a DimensionCollection and
 * returns a DiscretePointScope. The internal constructor does the reverse: it copies a scope's
 * name, dimension names and points into a new XObject under the scope's own id. Jackson creates
 * instances through the no-arg constructor and writes points through a proxy object.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.DiscretePointScope
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class DiscretePointScopeBuilder : CubeDataScopeBuilder {
    var dimensions: Array<String>
        get() {
            // The field holds a JSON array of names that is parsed again on every read, so editing
            // the returned array changes nothing until the setter is called.
            val str = x.getValue(DIMENSIONS_FIELD) as String

            return JsonHelper.mapper.readValue(str,
                    Array<String>::class.java)
        }
        public set(value) {
            x.setValue(DIMENSIONS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }
    /**
     * The getter is hidden from Jackson so that points are written only through pointsJsonProxy,
     * while reading JSON still sets them through this setter.
     */
    @get:JsonIgnore var points: ByteArray
        get() = x.getValue(POINTS_FIELD)
        @JsonProperty("points") public set(value) {
            x.setValue(POINTS_FIELD, value)
        }

    // Serialized form of the points, written under the "points" key
    @get:JsonProperty("points") private val pointsJsonProxy: PointsJsonProxy
        get() = PointsJsonProxy(name, dimensions, points)

    override fun build(dimensions: DimensionCollection): CubeDataScope {
        // A scope with no dimensions is rejected, and the exception carries the scope name.
        if (this.dimensions.isEmpty()) {
            throw Res.getNotSupportedException(Res.CubeDataScopeBuilderException_1, name)
        }
        val length = this.dimensions.size
        val dimValues: Array<Dimension?> = arrayOfNulls(length)
        for (i in 0 until length) {
            // Names are looked up in the cube's collection, and requireNoNulls below throws if any
            // slot is left null.
            dimValues[i] = dimensions[this.dimensions[i]]
        }
        // The cube's total dimension count goes with the resolved subset, so a scope over 2 of 5
        // dimensions passes 5 and a two-element array.
        return DiscretePointScope(x.id, name, dimensions.count, dimValues.requireNoNulls(), points)
    }

    constructor(x: XObject) : super(x) {}
    @JsonCreator
    constructor() : this(XObject()) {
        CubeDataScopeBuilder.select(this)
    }

    internal constructor(source: DiscretePointScope) : this(XObject()) {
        // Loading under source.xId keeps the scope's id, which build later passes back to
        // DiscretePointScope.
        XObject.loading(x, source.xId) {
            CubeDataScopeBuilder.select(this)
            name = source.name
            dimensions =
                    source.dimensions.map { dimension -> dimension.name }.toTypedArray()
            points = source.points
        }
    }

    companion object {
        val DIMENSIONS_FIELD =
                XSystemFieldContainer.registerStringField("dimensions", 1301)
        val POINTS_FIELD =
                XSystemFieldContainer.registerByteArrayField("points", 1302)
    }
}
