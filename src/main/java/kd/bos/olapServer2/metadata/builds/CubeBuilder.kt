/*
 * Wraps a root XObject so that a cube's metadata can be edited field by field, serialized with
 * Jackson and turned into an immutable Cube. Each part of the cube lives in a registered system
 * field of that XObject. The collection properties are created lazily on first access and wrap the
 * XObjectList stored in x. The Cube constructor copies an existing cube into a fresh root. build()
 * reads the fields back, building the dimensions first because the partition and every rule
 * collection are built against them.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSetter
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.EmptyCubePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.SubCubePartitionMetadata
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class CubeBuilder(
    @field:JsonIgnore
    val x: XObject

) {
    @JsonCreator
    constructor() : this(XObject(null, RootName, -1))

    companion object {
        const val RootName = "__root__"

        // Each field is registered with its own number, 1 to 8; the cube data scopes are stored
        // under the "piecewiseScope" key but exposed as cubeDataScopes.
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 1)
        val PARTITION_FIELD = XSystemFieldContainer.registerXObjectField("partition", 2)
        val AGGSHIELDRULES_FIELD = XSystemFieldContainer.registerXObjectListField("aggShieldRules", 3)
        val PROPERTIES_FIELD = XSystemFieldContainer.registerXObjectListField("properties", 4)
        val DIMENSIONS_FIELD = XSystemFieldContainer.registerXObjectListField("dimensions", 5)
        val MEASURES_FIELD = XSystemFieldContainer.registerXObjectListField("measures", 6)
        val VALIDDATARULES_FIELD = XSystemFieldContainer.registerXObjectListField("validDataRules", 7)
        val PIECEWISESCOPE_FIELD = XSystemFieldContainer.registerXObjectListField("piecewiseScope", 8)

        // The cube name comes from the list's owner.
        fun getCubeName(items: XObjectList): String = items.owner.getValue(NAME_FIELD)
    }
    constructor(source: Cube) : this() {
        // A sub-cube partition fails with IllegalArgumentException before anything is copied.
        require(source.partition != SubCubePartitionMetadata)// 不支持子cube分区
        // The copy runs inside XObject.loading for this root and the source's xId; each statement
        // in the block copies one part of the source into this builder's fields.
        XObject.loading(this.x,source.xId) {
            name = source.name
            dimensions.from(source.dimensions)
            measures.from(source.measures)
            partition = PartitionBuilder.from(source.partition)
            aggShieldRules.from(source.aggRules)
            validDataRules.from(source.validDataRules)
            cubeDataScopes.from(source.cubeDataScopes)
            properties.from(source.properties)
        }
    }

    /**
     * Each collection wraps the list held in x, so edits made through it are written to the
     * underlying XObject.
     */
    val dimensions: DimensionBuilderCollection by lazy {
        DimensionBuilderCollection(x.getValue(DIMENSIONS_FIELD))
    }
    val measures: MeasureBuilderCollection  by lazy {
        MeasureBuilderCollection(x.getValue(MEASURES_FIELD))
    }
    val aggShieldRules: AggShieldRuleBuilderCollection  by lazy {
        AggShieldRuleBuilderCollection(x.getValue(AGGSHIELDRULES_FIELD))
    }
    val validDataRules: ValidDataRuleBuilderCollection  by lazy {
        ValidDataRuleBuilderCollection(x.getValue(VALIDDATARULES_FIELD))
    }
    val cubeDataScopes: CubeDataScopeBuilderCollection  by lazy {
        CubeDataScopeBuilderCollection(x.getValue(PIECEWISESCOPE_FIELD))
    }

    /**
     * 按分区修复维度, 并修复度量的全局ID.
     */
    fun repair() {
        dimensions.repair(partition)
        measures.forEach({it.repairGlobalID()})
    }

    /**
     * cube名称
     */
    var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    /**
     * 分区
     */
    var partition: PartitionBuilder?
        get() = PartitionBuilder.select(x.getValueWithNull(PARTITION_FIELD))
        set(value) = x.setValue(PARTITION_FIELD, PartitionBuilder.select(value))

    /**
     * Jackson ignores this view; the private accessors below serialize the same list instead.
     */
    @get:JsonIgnore
    val properties: PropertyValueBuilderCollection  by lazy {
        PropertyValueBuilderCollection(x.getValue(PROPERTIES_FIELD))
    }

    // 将属性序列化/反序列化为map.
    @JsonGetter("properties")
    @Suppress("unused")
    private fun getPropertiesForJson(): java.util.HashMap<String, String>? {
        return getPropertiesFromXObject()
    }

    @JsonSetter("properties")
    private fun setPropertiesForJson(value: java.util.HashMap<String, String>?) {
        updateToXObject(value)
    }

    /**
     * Returns null rather than an empty map when no properties are stored; for a stored [a=1, a=2]
     * the later entry wins and the result is {a=2}.
     */
    private fun getPropertiesFromXObject() : java.util.HashMap<String, String>? {
        val list = x.getValue(PROPERTIES_FIELD)
        if(list.isNotEmpty()) {
            val result = java.util.HashMap<String, String>()
            val items = MetadataBuilderCollection(list) { PropertyValueBuilder(it) }
            items.forEach {
                prop->
                result[prop.name] = prop.value
            }
            return result
        }
        return null
    }
    /**
     * Merges the incoming map into the stored list instead of rebuilding it: null clears every
     * entry, entries whose name and value both match are kept, and all others are removed and
     * re-added.
     */
    private fun updateToXObject(source: java.util.HashMap<String, String>?) {
        val target = x.getValue(PROPERTIES_FIELD)
        if(source == null) {
            target.clear()
            return
        }

        val targetNameSet = java.util.HashSet<String>()

        // 删除目标中，源所没有的或值不同的; 保留的名称记入targetNameSet
        target.removeIf {
            val prop = PropertyValueBuilder(it)
            if (source[prop.name] == prop.value) {
                targetNameSet.add(prop.name)
                false
            } else {
                true
            }
        }

        // Names recorded as kept are skipped, so they are not duplicated; in the example, b=3 and
        // c=4 are appended here.
        for ((name, value) in source) {
            if(!targetNameSet.contains(name))
                target.add(PropertyValueBuilder(name, value).x)
        }
    }

    /**
     * Dimensions are built first because the partition metadata, aggShieldRules, validDataRules
     * and cubeDataScopes all take dimCol.
     */
    fun build(): Cube {
        val cubeName = name
        val dimCol = dimensions.build(cubeName)
        val meaCol = measures.build(cubeName)
        val id = x.id
        val collection = properties.build()
        // The local copy means the partition getter, which selects a builder from x, runs only
        // once here.
        val partition = partition
        // A null partition leaves metadata null, which the Cube receives as
        // EmptyCubePartitionMetadata.
        val metadata = partition?.build(dimCol)
        val cube = Cube(
            id, cubeName, dimCol, meaCol,
            collection,
            metadata ?: EmptyCubePartitionMetadata,
            aggShieldRules.build(cubeName, dimCol),
            validDataRules.build(cubeName, dimCol),
            cubeDataScopes.build(cubeName, dimCol))
        // The dimension collection gets the finished cube only after the Cube has been
        // constructed.
        endBuild(cube)
        return cube
    }

    private fun endBuild(cube : Cube) {
        dimensions.endBuild(cube)
    }

    override fun toString(): String {
        // Reading the sizes creates the dimension and measure collections if they were not yet
        // accessed.
        return "$name:dimensions[${dimensions.size}],measures[${measures.size}]"
    }
}
