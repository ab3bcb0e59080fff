/*
 * Builder for a DefaultValidDataRule, backed by an XObject that stores the rule's name and a list
 * of valid-set objects. It can start empty, from a name, or by copying a built rule's valid sets.
 * build turns each valid set into its built form against the cube's dimensions.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.DefaultValidDataRule
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.ValidDataRule
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

/**
 * A valid data rule made of valid sets; data is valid when it falls into them.
 */
class DefaultValidDataRuleBuilder(x: XObject) : ValidDataRuleBuilder(x) {
    @JsonCreator
    constructor() : this(XObject())

    @JsonIgnore
    constructor(name: String) : this() {
        this.name = name
    }

    constructor(source: DefaultValidDataRule) : this(XObject()) {
        XObject.loading(x, source.xId) {
            name = source.name
            // This is the first access to the lazy validSets, so the XObject's list is wrapped
            // here before any sets are added.
            for (validSet in source.validSets) validSets.add(XValidSetBuilder(validSet))
        }
    }

    /**
     * Lazy, so each builder creates one wrapper over the stored list, and every later access
     * shares it.
     */
    val validSets: MetadataBuilderCollection<XValidSetBuilder> by lazy {
        MetadataBuilderCollection(x.getValue(VALIDSETS_FIELD)) { XValidSetBuilder(it) }
    }

    override fun build(dimensions: DimensionCollection): ValidDataRule =
        DefaultValidDataRule(x.id, name, validSets.map { it.build(dimensions) }.toTypedArray())

    companion object {
        val VALIDSETS_FIELD = XSystemFieldContainer.registerXObjectListField("validSets", 702)
    }
}
