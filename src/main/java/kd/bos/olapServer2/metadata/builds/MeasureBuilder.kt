/*
 * Editable form of a measure held in an XObject, with name, data type, null allowance and globalID
 * each in a registered system field. A built Measure can be copied in. build makes a Measure at a
 * position the caller supplies, because the position is not stored here.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.UUID

import kd.bos.olapServer2.metadata.ComponentMetadata
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class MeasureBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    @JsonCreator
    constructor() : this(XObject())

    constructor(source: Measure) : this(XObject()) {
        XObject.loading(x, source.xId) {
            name = source.name
            dataType = source.dataType
            allowNull = source.allowNull
            globalID = source.globalID
        }
    }

    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    /**
     * Stored as the enum constant's name, so the getter's valueOf throws on text that names no
     * OlapDataTypes constant. The default is decimal.
     */
    var dataType: OlapDataTypes
        get() = OlapDataTypes.valueOf(x.getValue(DATATYPE_FIELD))
        set(value) = x.setValue(DATATYPE_FIELD, value.name)

    var allowNull: Boolean
        get() = x.getValue(ALLOWNULL_FIELD)
        set(value) = x.setValue(ALLOWNULL_FIELD, value)

    var globalID: UUID
        get() = x.getValue(GLOBALID_FIELD)
        set(value) = x.setValue(GLOBALID_FIELD, value)

    fun repairGlobalID() {
        // Only the null_ID default is replaced, so an ID that is already set survives repeated
        // repairs.
        if (globalID == ComponentMetadata.null_ID) globalID = UUID.randomUUID()
    }

    fun build(position: Int): Measure = Measure(x.id, name, position, globalID, dataType, allowNull)

    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 151)
        val DATATYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("dataType", 152, OlapDataTypes.decimal.name)
        val ALLOWNULL_FIELD = XSystemFieldContainer.registerBooleanField("allowNull", 153)
        // Holds null_ID until repairGlobalID assigns a random UUID.
        val GLOBALID_FIELD = XSystemFieldContainer.registerUUIDField("globalID", 154, ComponentMetadata.null_ID)
    }
}
