/*
 * DimensionBuilder is an editable view of a dimension whose every value lives in a field of the
 * XObject x, using fields registered in the companion object. When it is copied from a built
 * Dimension, the source's MemberCollection stays attached to x and is turned into member builders
 * only when members is first read. build yields an XDimension whose members are created later
 * through a callback, while tempBuild yields a TDimension over the live member builders. After the
 * cube is built, endBuild resolves aggregation shield rules and piecewise expressions against it.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import java.util.UUID

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.ComponentMetadata
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.IAliasedItem
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.TDimension
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.xBuilds.XDimension
import kd.bos.olapServer2.metadata.xBuilds.XMember
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XFieldType
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

/**
 * All state lives in x, which is kept out of JSON; the properties below only read and write its
 * fields.
 */
class DimensionBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder,
    IAliasedItem
{
    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(name) { x.setValue(NAME_FIELD, name) }

    var position: Int
        get() = x.getValue(POSITION_FIELD)
        set(position) { x.setValue(POSITION_FIELD, position) }

    // Aliases are stored as one joined string in ALIAS_FIELD: the setter joins the collection and
    // the getter splits it back.
    @get:JsonIgnore
    override var aliases: Collection<String>
        get() = IAliasedItem.Utils.splitAlias(alias)
        set(aliases: Collection<String>)
        {
            alias = IAliasedItem.Utils.joinAlias(aliases)
        }

    private var alias: String?
        get()
        {
            return x.getValueWithNull(ALIAS_FIELD)
        }
        set(alias)
        {
            x.setValue(ALIAS_FIELD, alias)
        }

    // Holds ComponentMetadata.null_ID until repairGlobalID replaces it with a random UUID.
    var globalID: UUID
        get()
        {
            return x.getValue(GLOBALID_FIELD)
        }
        set(globalID)
        {
            x.setValue(GLOBALID_FIELD, globalID)
        }

    var allowNull: Boolean
        get() = x.getValue(ALLOWNULL_FIELD)
        set(allowNull) {
            x.setValue(ALLOWNULL_FIELD, allowNull)
            // Keeps Member.Null in step with the flag; reading members here also forces the lazy
            // conversion of any attached collection.
            repairAllowNull()
        }

    var defaultMemberName: String
        get() {
            return x.getValue(DEFAULTMEMBERNAME_FIELD)
        }
        set(defaultMemberName)
        {
            x.setValue(DEFAULTMEMBERNAME_FIELD, defaultMemberName)
        }

    var continuousData: Boolean
        get()
        {
            return x.getValue(CONTINUOUSDATA_FIELD)
        }
        set(continuousData)
        {
            x.setValue(CONTINUOUSDATA_FIELD, continuousData)
        }

    var dataFormat: String
        get() = x.getValue(DATAFORMAT_FIELD)
        set(dataFormat) { x.setValue(DATAFORMAT_FIELD, dataFormat) }

    var indexFormat: String
        get() = x.getValue(INDEXFORMAT_FIELD)
        set(indexFormat) { x.setValue(INDEXFORMAT_FIELD, indexFormat) }

    // On first access, members are filled from the attached MemberCollection, if any
    val members: MemberBuilderCollection by lazy {
        val mcol = this.x.attached
        val col = MemberBuilderCollection(x.getValue(MEMBERS_FIELD))
        if (mcol != null)
        {
            // Only a MemberCollection can be attached; any other object throws
            // NotSupportedException.
            if (mcol !is MemberCollection) throw NotSupportedException("attached object $mcol")
            XObject.loading(this.x, x.id) {
                col.from(mcol)
                for (i in 0 until col.size) {
                    // Each member XObject created by the conversion is registered with the
                    // session, when there is one.
                    x.session?.addObjectOnOpen(col.get(i).x)
                }
            }
            // Clearing attached marks the dimension as loaded, so later builds and repairs use the
            // builders instead of the original collection.
            this.x.attached = null
        }
        col
    }


    @JsonIgnore
    constructor(name: String) : this(XObject()) { this.name = name;repairGlobalID() }

    @JsonCreator
    constructor() : this(XObject())

    constructor(source: Dimension)
        : this()
    {
        XObject.loading(x, source.xId) {
            name = source.name
            position = source.position
            aliases = source.aliases
            globalID = source.globalID
            // Written straight into x rather than through allowNull, so repairAllowNull does not
            // run and the members stay unconverted.
            x.setValue(ALLOWNULL_FIELD, source.AllowNull)
            x.attached = source.members
            // A source with no default member stores an empty name.
            defaultMemberName = source.defaultMember?.name ?: ""
            continuousData = source.ContinuousData
            dataFormat = source.DataFormat
            indexFormat = source.IndexFormat
        }
    }

    fun build(): XDimension
    {
        repairProperties()
        val dimension = XDimension(
            x.id,
            name,
            aliases,
            position,
            globalID,
            allowNull,
            continuousData,
            dataFormat,
            indexFormat,
            defaultMemberName,
            { d -> buildMembers(d) })
        return dimension
    }
    private fun buildMembers(dimension: Dimension): MemberCollection
    {
        val mcol = this.x.attached
        // While the source collection is still attached, it is reused and pointed at the new
        // dimension instead of being converted.
        return if (mcol == null)
            members.build(dimension)
        else
        {
            val col = mcol as MemberCollection
            col.resetDimension(dimension)
        }
    }

    fun tempBuild(): Dimension
    {
        repairProperties()
        val dimension = TDimension(
            x.id,
            name,
            aliases,
            position,
            globalID,
            allowNull,
            continuousData,
            dataFormat,
            indexFormat,
            defaultMemberName,
            members)
        return dimension
    }

    internal fun repairProperties()
    {
        if (dataFormat.isNullOrEmpty())
            // For example, an empty dataFormat becomes "rk2" when continuousData is true and "dk"
            // when it is false.
            dataFormat = if (continuousData)
                "rk2"
            else
                "dk"
        if (indexFormat.isNullOrEmpty())
            indexFormat = "mv3"
        // Sorting is skipped while members are unconverted, so repairing does not force the lazy
        // load.
        if (isLoaded)
            members.sortByFixedNumber()
    }

    private fun repairAllowNull()
    {
        if (allowNull)
        {
            // The contains check keeps Member.Null from being added twice.
            if (!members.contains(Member.Null))
                members.add(Member.Null)
        } else
            members.remove(Member.Null)
    }

    fun repair()
    {
        this.repairGlobalID()
        // Member repairs run only on converted members; an attached collection is left as it is.
        if (this.isLoaded) {
            this.members.repairGlobalID()
            this.members.repairFixedNumber()
        }
    }
    // Loaded means no collection is attached: either none was ever attached or it has already been
    // converted.
    private val isLoaded : Boolean get() = this.x.attached == null
    fun repairGlobalID()
    {
        if (globalID == ComponentMetadata.null_ID)
            globalID = UUID.randomUUID()
    }

    fun endBuild(cube: Cube, dimension: Dimension)
    {
        // Throws IllegalArgumentException unless the built dimension has the same position and
        // globalID as this builder.
        require(!(dimension.position != position || dimension.globalID != globalID))
        if (isLoaded)
            members.endBuild(cube, dimension.members)
        else
        {
            // On the unconverted path the built members are updated directly, each one cast to
            // XMember.
            for (member in dimension.members)
            {
                if (member.aggShieldRule !== AggShieldRule.All)
                {
                    val xMember = member as XMember
                    // Any rule other than All is replaced by the cube's aggregation rule of the
                    // same name.
                    xMember.resetAggShieldRule(cube.aggRules.get(member.aggShieldRule.name))
                }
                val exp = member.tryGetOriginal()
                if (exp != null && exp is PiecewiseExpressionUnit)
                {
                    val xMember = member as XMember
                    val builder = ExpressionUnitBuilder.from(exp)
                    // Piecewise expressions are rebuilt against the cube's dimensions and data
                    // scopes; if ExpressionUnitBuilder.from returns null, null is passed on.
                    xMember.resetOriginalExpression(builder?.build(member, cube.dimensions, cube.cubeDataScopes))
                }
            }
        }
    }
    override fun toString() : String
    {
        // Unconverted dimensions report the attached collection's nextUnusedPosition instead of a
        // builder count.
        val memberCount = if (isLoaded)
            members.size
        else
            (x.attached as MemberCollection).nextUnusedPosition
        return name + ":members["+ memberCount + "],continuousData=" + continuousData
    }

    companion object{
        /**
         * Each field is registered under a name and a distinct number from 51 to 60.
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField(
            "name",
            51
        )
        val MEMBERS_FIELD = XSystemFieldContainer.registerXObjectListField(
            "members",
            52
        )
        val ALLOWNULL_FIELD = XSystemFieldContainer.registerBooleanField(
            "allowNull",
            53
        )
        val CONTINUOUSDATA_FIELD = XSystemFieldContainer.registerBooleanField(
            "continuousData",
            54
        )
        val DEFAULTMEMBERNAME_FIELD = XSystemFieldContainer.registerNotNullStringField(
            "defaultMemberName",
            55
        )
        val DATAFORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField(
            "dataFormat",
            56
        )
        val INDEXFORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField(
            "indexFormat",
            57
        )
        val ALIAS_FIELD =
            XSystemFieldContainer.registerStringField("alias", 58)
        val GLOBALID_FIELD =
            XSystemFieldContainer.registerUUIDField(
                "globalID",
                59,
                ComponentMetadata.null_ID
            )
        /**
         * Position reads as Int.MIN_VALUE until it is set.
         */
        val POSITION_FIELD =
            XSystemFieldContainer.register<Int>(
                "position",
                60,
                XFieldType.Int32,
                false,
                Int.MIN_VALUE
            )
    }
}
