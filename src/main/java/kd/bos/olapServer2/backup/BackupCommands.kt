package kd.bos.olapServer2.backup

import kd.bos.olapServer2.replication.BackupRecordWorkspace
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.HttpTools
import kd.bos.olapServer2.tools.JsonHelper
import java.io.File
import java.time.LocalDateTime
import java.util.zip.ZipInputStream

/**
 * The start's verbs for backups, traces and recovery files.
 */
object BackupCommands {
    /**
     * `backup total|increment|hot`: runs the master's backup and gives its folder and files.
     */
    fun backup(master: ReplicationMaster, olapWorkspace: OlapWorkspace, kind: String): String {
        when (kind) {
            "total" -> master.totalBackup()
            "increment" -> master.incrementBackup()
            "hot" -> master.hotTotalBackup()
            else -> throw IllegalArgumentException("backup kind must be total, increment or hot: $kind")
        }
        val records = BackupRecordWorkspace(olapWorkspace)
        val dir = File(records.backupPath, records.lastRecord!!.name)
        val files = dir.listFiles()!!.sortedBy { it.name }.joinToString("\n") { "${it.name} ${it.length()}" }
        return "backup: ${dir.path}\n$files"
    }

    /**
     * `trace <cube> <measure> <JSON of dimension to member>`: one line per change of the cell,
     * newest first: tid, LSN, value, time.
     */
    fun trace(master: ReplicationMaster, cubeWorkspace: CubeWorkspace, measureName: String, cellKeyJson: String): String {
        val cellKey: Map<String, String> = JsonHelper.mapper.readValue(
            cellKeyJson, JsonHelper.mapper.typeFactory.constructMapType(Map::class.java, String::class.java, String::class.java)
        )
        val result = TransactionTraceQueryExecutor(master, cubeWorkspace, cellKey, measureName, null, LocalDateTime.now()).run()
        val lines = StringBuilder()
        var count = 0
        for (t in result.traces) {
            lines.append("${t.tid} ${t.lsn} ${t.measureValue} ${t.time}\n")
            count++
        }
        return "${lines}changes: $count (${result.storageType})"
    }

    /**
     * `send-recovery <address> <cube> <file>`: sends the file to the node's web service.
     */
    fun sendRecovery(address: String, token: String, cubeName: String, file: File): String {
        HttpTools.transportRecoveryFile(address, token, cubeName, file)
        return "sent: ${file.name}"
    }

    /**
     * `get-recovery <address> <startLsn>`: fetches the node's recovery files from startLsn on (a zip)
     * into the recovery folder beside the redo.
     */
    fun getRecovery(address: String, token: String, startLsn: Long, redoPath: String): String {
        val dir = File(RecoveryFiles.getOrCreatePath(redoPath))
        val names = ArrayList<String>()
        HttpTools.remoteGetRecoveryFiles(address, startLsn, token) { connection ->
            ZipInputStream(connection.inputStream).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = File(entry.name).name
                    File(dir, name).outputStream().use { zip.copyTo(it) }
                    names.add(name)
                }
            }
        }
        return "received: ${names.size}" + names.joinToString("") { "\n" + File(dir, it).path }
    }
}
