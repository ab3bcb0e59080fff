/*
 * Converts stored metadata into a GroupAndMultiRule aggregation shield rule. Its state lives in an
 * XObject, and the past-periods list is kept there as a JSON string in a registered system field.
 * The no-argument and name constructors start from an empty XObject. The copy constructor fills
 * the fields inside XObject.loading using the source rule's xId.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.GroupAndMultiRule
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.JsonHelper

class AggShieldRuleDataPartitionBuilder(x: XObject) : AggShieldRuleBuilder(x) {

    @JsonCreator constructor() : this(XObject()) {select(this)}

    @JsonIgnore
    constructor(name: String) : this(){this.name = name}

    constructor(source: GroupAndMultiRule) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            name = source.name
            pastPeriods = source.pastPeriods
        }
    }

    companion object {
        val PAST_PERIODS_FIELD: XField = XSystemFieldContainer.registerStringField("pastPeriods",601)
    }

    /**
     * The getter parses the stored JSON on every read, so it returns a new array each time.
     * Editing that array changes nothing; assign a whole new array instead.
     */
    var pastPeriods: Array<String>
        get() = x.getValue(PAST_PERIODS_FIELD).let { JsonHelper.mapper.readValue(it as String?, Array<String>::class.java) }
        set(value) {
            x.setValue(PAST_PERIODS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    /**
     * The period dimension is looked up by the literal key "Period". The id is taken from the
     * backing XObject.
     */
    override fun build(dimensions: DimensionCollection): AggShieldRule =
        GroupAndMultiRule(x.id, name, pastPeriods, dimensions["Period"], dimensions)
}
