/*
 * Carries one metadata command: the kind of metadata, the action, the target name and owner, its
 * items and its options. Items are polymorphic, with the "type" property on each list entry
 * picking the subclass; toString writes the whole command as JSON with the shared mapper.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.tools.JsonHelper

/**
 * A metadata command as the client sends it, and as the redo log keeps it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class MetadataCommandInfo {
    /**
     * Stays Unknown when the JSON omits the field.
     */
    var metadataType: MetadataTypes = MetadataTypes.Unknown

    /**
     * Has no default: reading it before JSON or code sets it throws, and toString reads it too.
     */
    lateinit var action: CommandTypes

    var name: String = ""

    var ownerUniqueName: String = ""

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes(
        JsonSubTypes.Type(value = MemberMetadataItem::class, name = "member"),
        JsonSubTypes.Type(value = AggFactorMetadataItem::class, name = "aggFactor"),
        JsonSubTypes.Type(value = PiecewisePairMetadataItem::class, name = "piecewisePair"),
        JsonSubTypes.Type(value = SliceScopeItem::class, name = "sliceScope.v1"),
        JsonSubTypes.Type(value = BlackWhiteScopeItem::class, name = "blackWhiteScope.v1"),
        JsonSubTypes.Type(value = DiscretePointScopeItem::class, name = "discretePointScope.v1"),
        JsonSubTypes.Type(value = AggShieldRuleMetadataItem::class, name = "aggShieldRule"),
        JsonSubTypes.Type(value = AggShieldRuleBlackListMetadataItem::class, name = "aggShieldRuleBlackList"),
        JsonSubTypes.Type(value = AggShieldRuleDataPartitionMetadataItem::class, name = "aggShieldRuleDataPartition"),
        JsonSubTypes.Type(value = DefaultValidSetItem::class, name = "defaultValidSet")
    )
    var items: MutableList<MetadataItem> = ArrayList()

    var properties: PropertyBag = PropertyBag()

    /**
     * Decimal unless the command says otherwise.
     */
    var dataType: OlapDataTypes = OlapDataTypes.decimal

    var allowNull: Boolean = false

    var allowDropMemberWhenRowReferenced: Boolean = false

    var allowDropMemberWithNullData: Boolean = false

    /**
     * Gives the full command as JSON rather than an identity string.
     */
    override fun toString(): String = JsonHelper.mapper.writeValueAsString(this)
}
