/*
 * Keeps one valid set as a list of dimension filter builders inside its XObject. A ValidSet is
 * copied in by the second constructor, and build turns the builders back into filters against the
 * dimensions.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.DefaultValidDataRule
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

/**
 * One valid set: dimension filters whose members are globalID strings.
 */
class XValidSetBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView {
    @JsonCreator
    constructor() : this(XObject())

    constructor(source: DefaultValidDataRule.ValidSet) : this(XObject()) {
        // Fills the list that lives in this builder's own XObject.
        filterItems.from(source.filterItems)
    }

    /**
     * Lazy, so the list is fetched once; the first getValue on an XObjectList field creates an
     * empty list and stores it in the XObject.
     */
    val filterItems: XDimensionFilterBuilderCollection by lazy {
        XDimensionFilterBuilderCollection(x.getValue(FILTERITEMS_FIELD))
    }

    fun build(dimensions: DimensionCollection): DefaultValidDataRule.ValidSet =
        DefaultValidDataRule.ValidSet(filterItems.build(dimensions))

    companion object {
        val FILTERITEMS_FIELD = XSystemFieldContainer.registerXObjectListField("filterItems", 751)
    }
}
