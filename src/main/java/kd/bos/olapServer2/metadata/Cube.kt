/*
 * Holds a cube's metadata: its dimensions, measures, properties, partitioning and its aggregation,
 * valid-data and data-scope rules. Partition queries go to a PartitionCubeCollection that is built
 * at construction unless the partition is SubCubePartitionMetadata. In that case those queries
 * throw NotSupportedException, while requireDS and enabledPartition report false. The valid-data
 * rules can be turned into a dimension filter collection. The dimensions and measures can be
 * written as names-only JSON through private holder classes.
 */
package kd.bos.olapServer2.metadata

import com.fasterxml.jackson.annotation.JsonPropertyOrder

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.metadata.partitions.ICubePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.metadata.partitions.IPartitionItemCollection
import kd.bos.olapServer2.metadata.partitions.PartitionCubeCollection
import kd.bos.olapServer2.metadata.partitions.SubCubePartitionMetadata
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.StringValidator

class Cube constructor(xId: Int,
                       name: String,
                       private val Dimensions: DimensionCollection,
                       private val Measures: MeasureCollection,
                       private val Properties: PropertyValueCollection,
                       val partition: ICubePartitionMetadata,
                       val aggRules: AggShieldRuleCollection,
                       val validDataRules: ValidDataRuleCollection,
                       val cubeDataScopes: CubeDataScopeCollection)
    : NamedMetadata(xId, name) {
    /**
     * This block runs before the _partitionCubes initializer below, so the name is validated
     * before any partition collection sees this cube.
     */
    init {
        StringValidator.validate(this.name)
    }

    val dimensions: DimensionCollection
        get() = Dimensions
    val measures: MeasureCollection
        get() = Measures
    val properties: PropertyValueCollection
        get() = Properties

    val caption: String
        get() {
            // An empty caption property falls back to the cube name.
            val s = Properties.get("caption")
            if (s == "")
                return name
            return s
        }

    val description: String
        get() = Properties.get("description")

    /**
     * This is null only for SubCubePartitionMetadata. Each partition accessor below checks that
     * null with ?:, and then either throws or returns false.
     */
    private val _partitionCubes: PartitionCubeCollection? =
            if (partition == SubCubePartitionMetadata) null else PartitionCubeCollection(this, partition)

    fun getPartitionCubeMetadata(partitionItem: IPartitionItem): Cube {
        return _partitionCubes?.getPartitionCubeMetadata(partitionItem) ?: throwNotSupport()
    }

    fun getDSCachePartition(basePartitionItem: IPartitionItem): IPartitionItem {
        return _partitionCubes?.getDSCachePartition(basePartitionItem) ?: throwNotSupport()
    }

    fun isBasePartition(partitionItem: IPartitionItem): Boolean {
        return _partitionCubes?.isBasePartition(partitionItem) ?: throwNotSupport()
    }

    val requireDS: Boolean
        get() {
            return _partitionCubes?.requireDS ?: false
        }

    val partitionItems: IPartitionItemCollection
        get() {
            return _partitionCubes?.partitionItems ?: throwNotSupport()
        }

    /**
     * This is true only when a partition collection exists and holds at least one item. A sub-cube
     * gives false here instead of throwing.
     */
    val enabledPartition: Boolean
        get() = _partitionCubes?.partitionItems?.isNotEmpty() ?: false

    val basePartitionItems: List<IPartitionItem>
        get() = _partitionCubes?.basePartitionItems ?: throwNotSupport()

    val validFilterCollection: DimensionFilterCollection
        get() {
            val dimensionFilters = mutableListOf<DimensionFilterItem>()
            // Each filter item in each valid set of a DefaultValidDataRule becomes one
            // DimensionFilterItem of dimension name and member names. Any other rule type aborts
            // the whole build with NotSupportedException.
            this.validDataRules.iterator().forEach {
                if (it is DefaultValidDataRule) {
                    it.validSets.forEach {
                        it.filterItems.forEach {
                            val name = it.dimension.name
                            val members = it.members.map { it.name }.toMutableList()
                            dimensionFilters.add(DimensionFilterItem(name, members))
                        }
                    }
                } else {
                    // The explicit type argument is needed because the result is unused, so T
                    // cannot be inferred.
                    throwNotSupport<Unit>()
                }
            }
            return DimensionFilterCollection.from(this.Dimensions, dimensionFilters)
        }

    /**
     * The generic return type lets this call stand on the right of ?: for any expected type. It
     * never returns normally.
     */
    private fun <T> throwNotSupport(): T {
        throw NotSupportedException()
    }

    override fun toString(): String {
        return "Cube:" + this.name + " (Dimensions=" + Dimensions.count +
                ",Measures=" + Measures.count + "),validDataRules=" + validDataRules.count + ",aggShieldRules=" + aggRules.count
    }

    fun toJsonV1(): String {
        // Builds a tree of names only, with members nested under their dimensions, and serializes
        // it with JsonHelper's shared Jackson mapper.
        val jCube = JCube(name)
        Dimensions.forEach { d ->
            val jDim = JDimension(d.name)
            d.members.forEach { m ->
                jDim.members.add(JMember(m.name))
            }
            jCube.dimensions.add(jDim)
        }
        Measures.forEach { m ->
            jCube.measures.add(JMeasure(m.name))
        }

        return JsonHelper.mapper.writeValueAsString(jCube)
    }

    /**
     * The property order puts the dimensions and measures before the name in the JSON output.
     */
    @JsonPropertyOrder("dimensions", "measures", "name")
    private class JCube(val name: String) {
        val dimensions = mutableListOf<JDimension>()
        val measures = mutableListOf<JMeasure>()
    }

    @JsonPropertyOrder("members", "name")
    private class JDimension(val name: String) {
        val members = mutableListOf<JMember>()
    }

    private class JMember(val name: String)
    private class JMeasure(val name: String)

    companion object {
        val metadataRequireServerMinVersion = Version(8, 0)
    }
}
