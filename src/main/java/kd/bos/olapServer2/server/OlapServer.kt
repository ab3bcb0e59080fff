package kd.bos.olapServer2.server

import com.fasterxml.jackson.databind.JsonNode
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.InputStreamReader
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import kd.bos.olapServer2.backup.BackupCommands
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTaskBuilder
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.function.FunctionExecutors
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.replication.ReplicationConf
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.ReplicationWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * The start: opens the OLAP workspace on a data folder and runs typed commands, one per line. Each
 * command gives one result, or "error: <message>" after which the next line is read. The last word
 * of a line may be JSON that runs to the end of the line.
 */
class OlapServer(val workspace: OlapWorkspace, val master: ReplicationMaster? = null) : Closeable {

    /**
     * Runs one command line and returns its result, or null for exit.
     */
    fun execute(line: String): String? {
        val verb = line.trim().substringBefore(' ')
        return when (verb) {
            "metadata" -> metadata(args(line, 3))
            "write" -> write(args(line, 3))
            "query" -> query(args(line, 3))
            "sandbox" -> sandbox(args(line, 3))
            "compute" -> compute(args(line, 3))
            "clean-redo" -> "deleted: " + replicationMaster().cleanRedoFiles()
            "replication" -> replicationMaster().displayInfo.toString()
            "function" -> if (args(line, 2)[1] == "list") FunctionExecutors.list() else args(line, 4).let { FunctionExecutors.execute(workspace, it[1], it[2], it[3]) }
            "backup" -> BackupCommands.backup(replicationMaster(), workspace, args(line, 2)[1])
            "trace" -> args(line, 4).let { BackupCommands.trace(replicationMaster(), workspace.getCubeWorkspace(it[1]), it[2], it[3]) }
            "send-recovery" -> args(line, 4).let { BackupCommands.sendRecovery(it[1], replicationMaster().conf.token, it[2], File(it[3])) }
            "get-recovery" -> args(line, 3).let { BackupCommands.getRecovery(it[1], replicationMaster().conf.token, it[2].toLong(), replicationMaster().conf.node.redoPath) }
            "exit" -> null
            else -> throw IllegalArgumentException("unknown command: $verb")
        }
    }

    /**
     * Runs lines until exit or the end of input, writing one result per command.
     */
    fun run(input: BufferedReader, out: PrintStream) {
        while (true) {
            val line = input.readLine() ?: return
            if (line.isBlank()) continue
            val result = try {
                execute(line) ?: return
            } catch (e: Exception) {
                "error: ${e.message?.lineSequence()?.first() ?: e.javaClass.name}"
            }
            out.println(result)
            out.flush()
        }
    }

    /**
     * `metadata <cube> <MetadataCommandInfo JSON>`: runs the command in a write transaction of the
     * cube. A cube that is being created has no transaction yet, and one being dropped none any more.
     */
    private fun metadata(args: List<String>): String {
        val info = JsonHelper.mapper.readValue(args[2], MetadataCommandInfo::class.java)
        val cubeName = args[1]
        if (info.metadataType == MetadataTypes.Cube && (info.action == CommandTypes.create || info.action == CommandTypes.drop)) {
            return result(MetadataCommandExecutor(info, workspace, cubeName).execute())
        }
        val cubeWorkspace = workspace.getCubeWorkspace(cubeName)
        return inTransaction(cubeWorkspace) { transaction ->
            // logged before the command runs: a start after a kill must not replay older rows onto its metadata
            transaction.localRedo?.run { addMetadataRecord(transaction.version, cubeWorkspace.cubeId, args[2], false); forceMerge() }
            result(MetadataCommandExecutor(info, workspace, cubeName, transaction).execute())
        }
    }

    private fun result(cellSet: Any?): String = cellSet?.toString() ?: "ok"

    /**
     * `write <cube> <JSON array of rows>`: each row maps every dimension to a member and some
     * measures to values; all rows are written in one transaction.
     */
    private fun write(args: List<String>): String {
        val cubeWorkspace = workspace.getCubeWorkspace(args[1])
        val rows = readRows(cubeWorkspace, JsonHelper.mapper.readTree(args[2]))
        return inTransaction(cubeWorkspace) { transaction ->
            writeRows(cubeWorkspace, rows, transaction)
            "written: ${rows.size}"
        }
    }

    /**
     * `compute <cube> <ComputingCommandInfo JSON>`: runs the computing command in a write
     * transaction of the cube.
     */
    private fun compute(args: List<String>): String {
        val cubeWorkspace = workspace.getCubeWorkspace(args[1])
        val command = JsonHelper.mapper.readValue(args[2], ComputingCommandInfo::class.java)
        val cube = cubeWorkspace.metadata
        val mainDimension = if (command.mainDimName.isEmpty()) null else cube.dimensions[command.mainDimName]
        return inTransaction(cubeWorkspace) { transaction ->
            val context = ComputingContext(cubeWorkspace, mainDimension, cube.measures[command.mainMeaName])
            ComputingTaskBuilder(command, workspace, context, transaction).run()
            "ok"
        }
    }

    /**
     * `query <cube> {"select":[names],"filter":{dimension:[members]},"top":n}`: one JSON array per
     * row, then the row count. Without select, every dimension and measure is read.
     */
    private fun query(args: List<String>): String {
        val cubeWorkspace = workspace.getCubeWorkspace(args[1])
        return query(cubeWorkspace, JsonHelper.mapper.readTree(args[2]))
    }

    /**
     * `sandbox <cube> {"rows":[rows],"query":{query}}`: writes the rows into a sandbox over the cube
     * and queries through it; the cube itself stays unchanged.
     */
    private fun sandbox(args: List<String>): String {
        val cubeWorkspace = workspace.getCubeWorkspace(args[1])
        val json = JsonHelper.mapper.readTree(args[2])
        val lock = cubeWorkspace.metadataLock.getReadLock(LockTimeoutSeconds, TimeUnit.SECONDS)
        return cubeWorkspace.createSandbox(workspace.tempPool, lock).use { sandbox ->
            writeRows(sandbox, readRows(sandbox, json.path("rows")), null)
            query(sandbox, json.path("query"))
        }
    }

    private fun query(cubeWorkspace: CubeWorkspace, json: JsonNode): String {
        val cube = cubeWorkspace.metadata
        val builder = QueryBuilder(cube)
        val select = json.path("select")
        if (select.isMissingNode) {
            builder.query.dimensions.addAll(cube.dimensions)
            builder.query.measures.addAll(cube.measures)
        }
        select.forEach { builder.addSelectField(it.asText()) }
        json.path("filter").fields().forEach { (dimension, members) ->
            builder.addFilter(dimension, members.map { it.asText() })
        }
        builder.query.top = json.path("top").asInt(0)
        val lines = StringBuilder()
        var count = 0
        // Dynamic-calc members are computed on read.
        DynamicCalcQuerySessionBuilder.createQuerySession(cubeWorkspace, workspace.tempPool, builder.query, false, true).use { session ->
            session.createReader().use { reader ->
                while (reader.next()) {
                    lines.append(JsonHelper.mapper.writeValueAsString(reader.selectFields.map { it.current })).append('\n')
                    count++
                }
            }
        }
        return "${lines}rows: $count"
    }

    private fun readRows(cubeWorkspace: CubeWorkspace, json: JsonNode): List<InputRow> {
        val cube = cubeWorkspace.metadata
        require(json.isArray) { "rows must be a JSON array" }
        return json.map { node ->
            val row = InputRow(cube)
            for (dimension in cube.dimensions) {
                val member = node.get(dimension.name) ?: throw IllegalArgumentException("row without dimension ${dimension.name}: $node")
                row.setDimensionValue(dimension.position, dimension.members[member.asText()].position)
            }
            node.fields().forEach { (name, value) ->
                if (cube.dimensions.tryGet(name) == null) {
                    val measure = cube.measures.tryGet(name) ?: throw IllegalArgumentException("unknown dimension or measure: $name")
                    row.setMeasureValue(measure.position, when {
                        value.isNull -> null
                        measure.dataType != OlapDataTypes.decimal -> value.asText()
                        value.isNumber -> value.decimalValue()
                        else -> value.asText().toBigDecimal()
                    })
                }
            }
            row
        }
    }

    private fun writeRows(cubeWorkspace: CubeWorkspace, rows: List<InputRow>, transaction: WriteTransaction?) {
        cubeWorkspace.createWriter(null, transaction).use { writer ->
            rows.forEach { writer.addOrUpdate(it) }
            writer.force()
        }
    }

    private fun <T> inTransaction(cubeWorkspace: CubeWorkspace, action: (WriteTransaction) -> T): T {
        val transactionManager = cubeWorkspace.transactionManager
        val transaction = transactionManager.beginWrite(master?.transactionContext?.createLocalRedo())
        try {
            val result = action(transaction)
            transactionManager.commit(transaction)
            return result
        } catch (e: Throwable) {
            transactionManager.abort(transaction)
            throw e
        }
    }

    private fun replicationMaster(): ReplicationMaster = master ?: throw IllegalStateException("no replication master")

    override fun close() {
        workspace.close()
        master?.close()
    }

    companion object {
        /**
         * Opens the workspace in the data folder and starts its replication master with the
         * folder's replication settings (the shipped ones when it has none).
         */
        fun open(dataFolder: String): OlapServer {
            val workspace = OlapWorkspace(dataFolder)
            val master = ReplicationMaster(dataFolder, ReplicationConf.load(dataFolder), ReplicationContext(ReplicationWorkspace(workspace)))
            master.start()
            master.initLockTotalBackup()
            return OlapServer(workspace, master)
        }

        private const val LockTimeoutSeconds = 1800L

        /**
         * Splits a line into at most count words; the last one runs to the end of the line.
         */
        fun args(line: String, count: Int): List<String> {
            val words = line.trim().split(Regex("\\s+"), count)
            require(words.size == count) { "expected ${count - 1} arguments: $line" }
            return words
        }
    }
}

fun main(args: Array<String>) {
    require(args.size == 1) { "usage: java -jar olap-server2.jar <dataFolder>" }
    OlapServer.open(args[0]).use { it.run(BufferedReader(InputStreamReader(System.`in`)), System.out) }
}
