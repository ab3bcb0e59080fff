package kd.bos.olapServer2.replication

import java.io.File
import java.util.Properties

/**
 * The replication settings: <data folder>/replication.properties when it exists, else the
 * replication.properties shipped with the server (a master alone, redo under the data folder).
 * token is the Authorization sent to another node's web service (send-recovery, get-recovery).
 */
class ReplicationConf(val node: NodeConf, val master: MasterConf, val token: String = "") {
    class NodeConf(val redoPath: String, val redoKeepSegments: Int, val enableStat: Boolean)

    /**
     * bindPort: the port slaves connect to, outside 1..65535 for none.
     */
    class MasterConf(val bindPort: Int, val enableWriteDisk: Boolean)

    companion object {
        const val FILE_NAME = "replication.properties"

        /**
         * Reads the settings; pageSize and pagesPerSegment set LSNUtil's page and segment sizes.
         */
        fun load(dataFolder: String): ReplicationConf {
            val properties = Properties()
            val file = File(dataFolder, FILE_NAME)
            (if (file.exists()) file.inputStream() else ReplicationConf::class.java.getResourceAsStream("/$FILE_NAME")!!).use { properties.load(it) }
            fun get(name: String): String = properties.getProperty(name)?.trim() ?: throw IllegalArgumentException("replication setting $name is missing")
            fun getInt(name: String): Int = get(name).toIntOrNull() ?: throw IllegalArgumentException("replication setting $name is not a number: ${get(name)}")
            val redoPath = get("redoPath").ifEmpty { File(dataFolder, "redo").path }
            LSNUtil.setSizes(getInt("pageSize").toLong(), getInt("pagesPerSegment").toLong())
            return ReplicationConf(
                NodeConf(redoPath, getInt("redoKeepSegments"), get("enableStat").toBoolean()),
                MasterConf(getInt("bindPort"), get("enableWriteDisk").toBoolean()),
                properties.getProperty("token")?.trim() ?: ""
            )
        }
    }
}
