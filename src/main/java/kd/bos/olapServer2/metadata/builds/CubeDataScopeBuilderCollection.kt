/*
 * Collects CubeDataScopeBuilder objects, filled one by one from an existing scope collection or
 * array, and turns them into a CubeDataScopeCollection for one named cube. Every scope is built
 * against the same dimension collection passed to build.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class CubeDataScopeBuilderCollection : MetadataBuilderCollection<CubeDataScopeBuilder>
{
    fun from(source: CubeDataScopeCollection)
    {
        for (cubeDataScope in source)
        {
            val builder = CubeDataScopeBuilder.from(cubeDataScope)
            add(builder)
        }
    }
    fun from(source: Array<CubeDataScope>)
    {
        for (cubeDataScope in source)
        {
            val builder = CubeDataScopeBuilder.from(cubeDataScope)
            add(builder)
        }
    }
    fun build(cubeName: String, dimCol: DimensionCollection): CubeDataScopeCollection
    {
        // Each builder is built in index order, so the resulting scopes keep the builders' order;
        // an empty collection yields an empty array.
        val items = Array(size, { get(it).build(dimCol) })
        return CubeDataScopeCollection(items, cubeName)
    }

    /**
     * The cube name is read from the backing items, giving for example "Cube[x]" when that name is
     * x.
     */
    override val parentName: String
        get() = "Cube[" + CubeBuilder.getCubeName(this.items) + "]"

    constructor(items: XObjectList) : super(items, CubeDataScopeBuilder::select)
}
