/*
 * Array-backed dimension collection that reports its parent as Cube[parentName].
 */
package kd.bos.olapServer2.metadata

class DimensionCollection(elements: Array<Dimension>, private val parentName: String) : ArrayMetadataCollection<Dimension>(elements) {

    override fun getParentName(): String {
        return "Cube[$parentName]"
    }

}
