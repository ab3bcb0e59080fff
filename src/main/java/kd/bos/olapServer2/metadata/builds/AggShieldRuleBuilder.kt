/*
 * Base of the agg-shield rule builders. Each one wraps an XObject that holds a name and a type
 * tag, and Jackson picks the subclass from the "type" property. select(builder) writes the tag for
 * a subclass, and select(x) reads the tag to reopen the matching subclass. Subclasses call
 * select(builder) when they start from a new XObject. from turns a built rule back into a builder.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.BlackList
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.GroupAndMultiRule
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

/**
 * An aggregation shield rule. The "type" names must match the strings of both select functions.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = AggShieldRuleBlackListBuilder::class, name = "blackList.v1"),
    JsonSubTypes.Type(value = AggShieldRuleDataPartitionBuilder::class, name = "dataPartition.v1")
)
/**
 * The constructor is protected, so instances come only from the subclasses or from select(x).
 */
abstract class AggShieldRuleBuilder protected constructor(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {

    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    abstract fun build(dimensions: DimensionCollection): AggShieldRule

    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 551)
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 552)

        fun select(builder: AggShieldRuleBuilder): XObject {
            builder.x.setValue(TYPE_FIELD, when (builder) {
                is AggShieldRuleBlackListBuilder -> "blackList.v1"
                is AggShieldRuleDataPartitionBuilder -> "dataPartition.v1"
                else -> throw NotSupportedException()
            })
            // Returns the same XObject, now tagged.
            return builder.x
        }

        /**
         * An unknown or empty tag throws a not-supported exception whose message carries the
         * current Version.
         */
        fun select(x: XObject): AggShieldRuleBuilder = when (x.getValue(TYPE_FIELD)) {
            "blackList.v1" -> AggShieldRuleBlackListBuilder(x)
            "dataPartition.v1" -> AggShieldRuleDataPartitionBuilder(x)
            else -> throw Res.getNotSupportedException(Res.CommonException_10, Version.currentVersion.toString())
        }

        /**
         * The built-in rules (All, None, Other) have no builder and give null.
         */
        fun from(rule: AggShieldRule): AggShieldRuleBuilder? = when (rule) {
            is BlackList -> AggShieldRuleBlackListBuilder(rule)
            is GroupAndMultiRule -> AggShieldRuleDataPartitionBuilder(rule)
            else -> null
        }
    }
}
