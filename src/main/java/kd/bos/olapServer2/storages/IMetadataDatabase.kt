package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Cube

/**
 * Where a cube's metadata is kept.
 */
interface IMetadataDatabase {
    /** Opens the cube's builder for a change; save() stores it. One context at a time. */
    fun createWriterContext(): CubeMetadataWriterContext

    /** The metadata files, relative to the cube folder. */
    fun getFileNames(): List<String>

    fun loadCube(): Cube
}
