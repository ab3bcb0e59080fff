/*
 * Holds a filter on one dimension as the dimension's name plus its members' globalIDs, stored as a
 * JSON array string in the XObject. The second constructor turns a DimensionFilter into this form.
 * build turns it back by looking up the dimension and each member again, then freezes the result.
 * JSON writes members through membersJsonProxy and reads them through the members setter.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.JsonHelper

/**
 * A filter on one dimension, by name, holding member globalID strings.
 */
class XDimensionFilterBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView {
    /**
     * Used by Jackson; on an empty XObject, members reads as an empty array because of the field's
     * default.
     */
    @JsonCreator
    constructor() : this(XObject())

    constructor(source: DimensionFilter) : this(XObject()) {
        dimension = source.dimension.name
        // Members are kept as UUID strings, which UUID.fromString in build parses back.
        members = source.members.map { it.globalID.toString() }.toTypedArray()
    }

    var dimension: String
        get() = x.getValue(DIMENSION_FIELD)
        set(value) = x.setValue(DIMENSION_FIELD, value)

    /**
     * Stored as one JSON string, so changing an element of the result changes nothing until it is assigned back.
     * JSON output goes through membersJsonProxy.
     */
    @get:JsonIgnore
    var members: Array<String>
        get() = JsonHelper.mapper.readValue(x.getValue(MEMBERS_FIELD), Array<String>::class.java)
        /**
         * Only the setter is bound to JSON input; the getter is hidden, and output comes from
         * membersJsonProxy.
         */
        @JsonProperty("members") set(value) = x.setValue(MEMBERS_FIELD, JsonHelper.mapper.writeValueAsString(value))

    @get:JsonProperty("members")
    private val membersJsonProxy: XDimensionFilterJsonProxy
        get() = XDimensionFilterJsonProxy(dimension, members)

    fun build(dimensions: DimensionCollection): DimensionFilter {
        val dim = dimensions[dimension]
        val filter = DimensionFilter(dim)
        // Each globalID is looked up among the dimension's members; freeze runs only after every
        // member has been added.
        for (id in members) filter.members.add(dim.members[UUID.fromString(id)])
        filter.freeze()
        return filter
    }

    companion object {
        val DIMENSION_FIELD = XSystemFieldContainer.registerNotNullStringField("dimension", 801)
        /**
         * The "[]" default lets a filter with no stored members read back as an empty array
         * instead of failing.
         */
        val MEMBERS_FIELD = XSystemFieldContainer.registerNotNullStringField("members", 802, "[]")
    }
}
