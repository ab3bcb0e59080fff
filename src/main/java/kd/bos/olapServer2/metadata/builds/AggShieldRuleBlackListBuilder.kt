/*
 * Builder for a black-list agg-shield rule, backed by an XObject whose type field is tagged
 * "blackList.v1". It can start empty, from a name, or from a built BlackList. build resolves the
 * stored dimension names into a BlackList against a dimension collection.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.BlackList
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.JsonHelper

/**
 * A black list: the named dimensions are not aggregated.
 */
class AggShieldRuleBlackListBuilder(x: XObject) : AggShieldRuleBuilder(x) {
    @JsonCreator
    constructor() : this(XObject()) {
        // Writes the type tag so that AggShieldRuleBuilder.select(XObject) can later recreate this
        // subclass from the stored object.
        select(this)
    }

    @JsonIgnore
    constructor(name: String) : this() {
        this.name = name
    }

    constructor(source: BlackList) : this(XObject()) {
        // The fields are assigned inside XObject.loading with the source's xId, and the type tag
        // is written first.
        XObject.loading(x, source.xId) {
            select(this)
            name = source.name
            dimensions = source.shieldDimensions.map { it.name }.toTypedArray()
        }
    }

    /**
     * Stored as one JSON string, so changing an element of the result changes nothing until it is assigned back.
     */
    var dimensions: Array<String>
        get() = JsonHelper.mapper.readValue(x.getValue(DIMENSIONS_FIELD), Array<String>::class.java)
        set(value) = x.setValue(DIMENSIONS_FIELD, JsonHelper.mapper.writeValueAsString(value))

    override fun build(dimensions: DimensionCollection): AggShieldRule =
        BlackList.buildBlackList(x.id, name, this.dimensions, dimensions)

    companion object {
        // The "[]" default makes the dimensions of a new builder read as an empty array.
        val DIMENSIONS_FIELD = XSystemFieldContainer.registerNotNullStringField("dimensions", 553, "[]")
    }
}
