/*
 * Saves and reloads the node's control record: two ints for the head (magic, then version),
 * followed by three longs in the order recoveryEndLSN, checkPointLSN, lastWriteLSN. save replaces
 * the file through FileTools.writeAtomically and syncs it before returning. readControlConfig
 * reads the same order back and rejects a head with any other magic or version.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.tools.FileTools
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/**
 * The control file <rootPath>/olap.control: the head, then the three LSNs of the config.
 */
class OlapControlFile(val controlConfig: ControlConfig, val head: ControlHead) {

    fun save(rootPath: String) {
        FileTools.writeAtomically(File(rootPath, FILE_NAME)) { out ->
            val writer = DataOutputStream(out)
            writer.writeInt(head.magic)
            writer.writeInt(head.version)
            writer.writeLong(controlConfig.recoveryEndLSN)
            writer.writeLong(controlConfig.checkPointLSN)
            writer.writeLong(controlConfig.lastWriteLSN)
            writer.flush()
            // Syncs the file descriptor so that all five fields are on disk before save returns.
            out.fd.sync()
        }
    }

    companion object {
        const val FILE_NAME = "olap.control"

        /**
         * A missing file gives the initial config: writing starts at 0 and there is no checkpoint.
         */
        fun readControlConfig(rootPath: String): OlapControlFile {
            val file = File(rootPath, FILE_NAME)
            if (!file.exists()) {
                return OlapControlFile(ControlConfig(0L, -1L, -1L), ControlHead())
            }
            DataInputStream(file.inputStream().buffered()).use { reader ->
                val head = ControlHead(reader.readInt(), reader.readInt())
                require(head.magic == ControlHead.MAGIC && head.version == ControlHead.VERSION) { "$file is not a control file of version ${ControlHead.VERSION}" }
                // Reads the longs in the order save wrote them; a file shorter than 28 bytes (4 +
                // 4 + 3 × 8) ends in an EOFException.
                return OlapControlFile(ControlConfig(reader.readLong(), reader.readLong(), reader.readLong()), head)
            }
        }
    }
}
