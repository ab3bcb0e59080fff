/*
 * Holds a cube's measures in an array collection whose parent name reads Cube[cubeName].
 */
package kd.bos.olapServer2.metadata

class MeasureCollection(items: Array<Measure>, private val cubeName: String) : ArrayMetadataCollection<Measure>(items) {
    override fun getParentName(): String {
        return "Cube[$cubeName]"
    }
}
