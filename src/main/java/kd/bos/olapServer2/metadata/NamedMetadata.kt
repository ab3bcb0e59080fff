/*
 * Named metadata whose id returns the inherited xId.
 */
package kd.bos.olapServer2.metadata

abstract class NamedMetadata(xId: Int, val name: String) : AbstractMetadata(xId) {
    val id: Int
        get() = xId
}
