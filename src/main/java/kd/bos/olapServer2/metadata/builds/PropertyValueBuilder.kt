/*
 * Stores one cube property as a name and a string value in its XObject. As an INamedBuilder,
 * collections match it by name, ignoring case.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

/**
 * One cube property: a name and its string value.
 */
class PropertyValueBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    /**
     * Creates a fresh XObject and fills both fields, so neither is left unset.
     */
    constructor(name: String, value: String) : this(XObject()) {
        this.name = name
        this.value = value
    }

    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    var value: String
        get() = x.getValue(VALUE_FIELD)
        set(value) = x.setValue(VALUE_FIELD, value)

    companion object {
        // Each index must differ from that of every other registered field, while the names may
        // repeat those of other builders.
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 351)
        val VALUE_FIELD = XSystemFieldContainer.registerNotNullStringField("value", 352)
    }
}
