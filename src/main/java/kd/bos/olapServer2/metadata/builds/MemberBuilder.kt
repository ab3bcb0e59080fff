/*
 * Editable form of a dimension member held in an XObject. Name, aliases, fixed number, deletion
 * mark, globalID, storage type, agg-shield rule name and calculation expression each sit in a
 * registered system field. A built Member can be copied in. build and tempBuild make an XMember or
 * a TMember for a given dimension, with a position derived from the fixed number and the deletion
 * mark. A member created by name gets a random globalID at once.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.UUID

import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.ComponentMetadata
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.IAliasedItem
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.TMember
import kd.bos.olapServer2.metadata.xBuilds.XMember
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XFieldType
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class MemberBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder, IAliasedItem {

    @JsonCreator
    constructor() : this(XObject())

    @JsonIgnore
    constructor(name: String) : this(XObject()) {
        this.name = name
        // Without this call, a member created by name would keep the null_ID default.
        repairGlobalID()
    }

    constructor(source: Member) : this(XObject()) {
        XObject.loading(x, source.xId) {
            name = source.name
            aliases = source.aliases
            fixedNumber = source.originalFixedNumber
            // Written directly, because the only setter, markIsDeleted, can only set true.
            x.setValue(DELETED_FIELD, source.isDeleted)
            globalID = source.globalID
            storageType = source.storageType
            // Identity check against the All instance: All is written as null, and any other rule
            // is written by its name.
            aggShieldRule = if (source.aggShieldRule === AggShieldRule.All) null else source.aggShieldRule.name
            calcExpression = ExpressionUnitBuilder.from(source.tryGetOriginal())
        }
    }

    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    /**
     * Hidden from Jackson's output. The value lives in the alias field as one joined string.
     */
    @get:JsonIgnore
    override var aliases: Collection<String>
        get() = IAliasedItem.Utils.splitAlias(x.getValueWithNull(ALIAS_FIELD))
        set(value) = x.setValue(ALIAS_FIELD, IAliasedItem.Utils.joinAlias(value))

    /**
     * -1 until the member is given its number.
     */
    var fixedNumber: Int
        get() = x.getValue(FIXEDNUMBER_FIELD)
        set(value) = x.setValue(FIXEDNUMBER_FIELD, value)

    @get:JsonIgnore
    val isSettableFixedNumber: Boolean get() = fixedNumber >= 0

    var globalID: UUID
        get() = x.getValue(GLOBALID_FIELD)
        set(value) = x.setValue(GLOBALID_FIELD, value)

    var storageType: MemberStorageTypes
        get() = MemberStorageTypes.valueOf(x.getValue(STORAGETYPE_FIELD))
        set(value) = x.setValue(STORAGETYPE_FIELD, value.name)

    /**
     * The name of the member's agg-shield rule; null means All.
     */
    var aggShieldRule: String?
        get() = x.getValueWithNull(AGGSHIELDRULE_FIELD)
        set(value) = x.setValue(AGGSHIELDRULE_FIELD, value)

    var calcExpression: ExpressionUnitBuilder?
        get() = ExpressionUnitBuilder.select(x.getValueWithNull(CALCEXPRESSION_FIELD))
        set(value) = x.setValue(CALCEXPRESSION_FIELD, ExpressionUnitBuilder.select(value))

    @get:JsonIgnore
    val isDeleted: Boolean get() = x.getValue(DELETED_FIELD)

    /**
     * Only sets the mark, and nothing here clears it again.
     */
    fun markIsDeleted() = x.setValue(DELETED_FIELD, true)

    fun repairGlobalID() {
        if (globalID == ComponentMetadata.null_ID) globalID = UUID.randomUUID()
    }

    /**
     * A deleted member maps fixedNumber n to -(n+1), so 0 becomes -1 and 5 becomes -6. A live
     * member uses n as it is, so an unset one gets -1.
     */
    private val position: Int get() = if (isDeleted) -(fixedNumber + 1) else fixedNumber

    fun build(dimension: Dimension): Member =
        XMember(x.id, name, aliases, position, globalID, dimension, storageType)

    /**
     * Same as build, but makes a TMember with null as its last argument.
     */
    fun tempBuild(dimension: Dimension): Member =
        TMember(x.id, name, aliases, position, globalID, dimension, storageType, null)

    override fun toString(): String = name

    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 101)
        val ALIAS_FIELD = XSystemFieldContainer.registerStringField("alias", 102)
        /**
         * Int32 field whose default of -1 marks a number that has not been set.
         */
        val FIXEDNUMBER_FIELD = XSystemFieldContainer.register<Int>("fixedNumber", 103, XFieldType.Int32, false, -1)
        val GLOBALID_FIELD = XSystemFieldContainer.registerUUIDField("globalID", 104, ComponentMetadata.null_ID)
        /**
         * New members default to Stored.
         */
        val STORAGETYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("storageType", 105, MemberStorageTypes.Stored.name)
        val AGGSHIELDRULE_FIELD = XSystemFieldContainer.registerStringField("aggShieldRule", 106)
        val CALCEXPRESSION_FIELD = XSystemFieldContainer.registerXObjectField("calcExpression", 107)
        val DELETED_FIELD = XSystemFieldContainer.registerBooleanField("isDeleted", 108)
    }
}
