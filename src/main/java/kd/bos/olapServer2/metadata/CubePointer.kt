/*
 * Metadata pointer whose value is whatever cube is currently assigned to current.
 */
package kd.bos.olapServer2.metadata

class CubePointer(var current: Cube) : IMetadataPointer<Cube> {
    override val value: Cube
        get() = current
}
