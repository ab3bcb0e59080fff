/*
 * Describes a named cube data scope made of two child scope-builder lists, blacks and whites. Each
 * list wraps an XObjectList held in its own system field of the backing XObject. build turns each
 * child into a CubeDataScope and passes both arrays to BlackWhiteScope. The two helper methods
 * find a DiscretePointScopeBuilder by name in one list. Any selector other than "blacks" picks the
 * whites list.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.metadata.BlackWhiteScope
import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class BlackWhiteScopeBuilder : CubeDataScopeBuilder{
    constructor(x: XObject): super(x)

    companion object{
        const val BLACKS_NAME = "blacks"
        const val WHITES_NAME = "whites"
        val BLACKS_FIELD: XField = XSystemFieldContainer.registerXObjectListField("blacks",1401)
        val WHITE_FIELD: XField = XSystemFieldContainer.registerXObjectListField("whites",1402)
    }

    @JsonCreator constructor() : this(XObject()) { select(this)}

    /**
     * The wrapper is made on first access. The cast fails if the field does not hold an
     * XObjectList.
     */
    val blacks: CubeDataScopeBuilderCollection by lazy { CubeDataScopeBuilderCollection(x.getValue(BLACKS_FIELD) as XObjectList) }

    val whites: CubeDataScopeBuilderCollection by lazy { CubeDataScopeBuilderCollection(x.getValue(WHITE_FIELD) as XObjectList)}

    /**
     * Both child lists are copied from the source inside the loading block, after name is set.
     */
    constructor(source: BlackWhiteScope): this(XObject()){
        XObject.loading(x, source.xId){
            select(this)
            name = source.name
            blacks.from(source.blacks)
            whites.from(source.whites)
        }
    }

    override fun build(dimensions: DimensionCollection): CubeDataScope =
        BlackWhiteScope(x.id, name,
            blacks.map { it.build(dimensions)}.toTypedArray(),
            whites.map { it.build(dimensions)}.toTypedArray())

    /**
     *获得对应黑白名单中相对应的的DiscretePointScopeBuilder的点信息
     * ，并将其替换
     */
    fun replaceDiscretePointScope(newPoint:ByteArray, blacksOrWhites:String , discretePointScopeName: String) {
        // Any other string, including a mistyped "blacks", silently targets the whites list.
        if (blacksOrWhites==BLACKS_NAME){
            // first returns the earliest child that matches both the name and the type. It throws
            // NoSuchElementException if none matches.
            val scope = blacks.first { it.name == discretePointScopeName && it is DiscretePointScopeBuilder }
            (scope as DiscretePointScopeBuilder).points = newPoint
        }else{
            val scope = whites.first { it.name == discretePointScopeName && it is DiscretePointScopeBuilder }
            (scope as DiscretePointScopeBuilder).points = newPoint
        }
    }

    /**
     * Uses the same selection and lookup rules as replaceDiscretePointScope. It returns the
     * builder itself, so changes made to it reach the stored scope.
     */
    fun getDiscretePointChildNode(blacksOrWhites: String, discretePointScopeName: String):DiscretePointScopeBuilder {
        return if (blacksOrWhites==BLACKS_NAME){
            blacks.first { it.name == discretePointScopeName && it is DiscretePointScopeBuilder } as DiscretePointScopeBuilder
        }else{
            whites.first { it.name == discretePointScopeName && it is DiscretePointScopeBuilder } as DiscretePointScopeBuilder
        }
    }
}
