/*
 * Reports the owning cube as Cube[name] in not-found lookup errors.
 */
package kd.bos.olapServer2.metadata

class CubeDataScopeCollection(items: Array<CubeDataScope>, private val cubeName: String) : ArrayMetadataCollection<CubeDataScope>(items) {
    override fun getParentName(): String {
        return "Cube[$cubeName]"
    }
}
