/*
 * Builds a SliceScope, a cube data scope defined by dimension filters, from slice builders stored
 * in an XObject list field. The source constructor copies a SliceScope's name and slices inside
 * XObject.loading. build turns the slice builders into filters against the given dimensions and
 * keeps the XObject id and name.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.SliceScope
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

class SliceScopeBuilder(x: XObject) : CubeDataScopeBuilder(x) {

    val slices: XDimensionFilterBuilderCollection by lazy {
        XDimensionFilterBuilderCollection(x.getValue(SLICES_FIELD))
    }

    @JsonCreator
    constructor() : this(XObject()) {
        CubeDataScopeBuilder.select(this)
    }

    constructor(source: SliceScope) : this(XObject()) {
        XObject.loading(x, source.xId) {
            CubeDataScopeBuilder.select(this)
            name = source.name
            slices.from(source.slices)
        }
    }

    override fun build(dimensions: DimensionCollection): CubeDataScope {

        // An empty slice list is rejected with a not-supported exception that names the scope, so
        // no scope without filters is ever built.
        if (slices.isEmpty()) {
            throw Res.getNotSupportedException(Res.CubeDataScopeBuilderException_2, name)
        }

        return SliceScope(x.id, name, slices.build(dimensions));
    }

    companion object {
        val SLICES_FIELD = XSystemFieldContainer.registerXObjectListField("slices", 1351)
    }
}
