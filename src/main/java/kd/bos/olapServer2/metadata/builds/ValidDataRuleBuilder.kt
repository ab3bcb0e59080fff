/*
 * Base builder for a named valid data rule kept in an XObject. JSON is always read as
 * DefaultValidDataRuleBuilder, and only DefaultValidDataRule can be turned back into a builder.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import kd.bos.olapServer2.metadata.DefaultValidDataRule
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.ValidDataRule
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

@JsonDeserialize(`as` = DefaultValidDataRuleBuilder::class)
abstract class ValidDataRuleBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {

    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    /**
     * Turns the rule into a ValidDataRule against the cube's dimensions.
     */
    abstract fun build(dimensions: DimensionCollection): ValidDataRule

    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 701)

        /**
         * Any other rule type gives null, so callers must handle the case where there is no
         * builder.
         */
        fun from(rule: ValidDataRule): ValidDataRuleBuilder? =
            if (rule is DefaultValidDataRule) DefaultValidDataRuleBuilder(rule) else null
    }
}
