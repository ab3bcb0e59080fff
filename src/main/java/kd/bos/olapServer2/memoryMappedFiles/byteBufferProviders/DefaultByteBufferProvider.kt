package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.File

/**
 * File-backed storage under a directory, one entry per name.
 */
class DefaultByteBufferProvider(val path: String) {
    fun exist(name: String): Boolean = File(path, name).exists()
}
