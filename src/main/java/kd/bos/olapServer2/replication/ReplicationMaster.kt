/*
 * Runs the master side of redo replication. The constructor reads the control file to seed the
 * shared MasterLSNContext and builds a redo buffer whose page callback sends each filled page to
 * slaves, or marks it acknowledged when there is no sender, and can also append it to the redo
 * file. start must run before use: it opens the redo file, replays redo from the checkpoint, then
 * switches the workspace to Master and starts the sender. close flushes and saves a control file
 * so the next construction resumes from the current page.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.server.RedoFileCleaner
import kd.bos.olapServer2.tools.getCurrentTime
import kd.bos.olapServer2.transactions.MasterTransactionContext
import kd.bos.olapServer2.transactions.OlapRollbackExecutor
import kd.bos.olapServer2.transactions.TidReplayer

class ReplicationMaster : IReplicationMaster {
    val rootPath: String
    val conf: ReplicationConf
    val currentLSNContext: MasterLSNContext
        get() = masterLSNContext
    val status: ReplicationStatus
        get() = context.workspace.status
    internal val transactionContext: MasterTransactionContext
    private val controlConfig: ControlConfig
    private val context: ReplicationContext
    private val masterLSNContext: MasterLSNContext
    private val redoBuffer: RedoBuffer
    /**
     * Null when the bind port is outside 1..65535; for example, a port of 0 means no slaves are
     * served.
     */
    private val redoSender: RedoSender?
    private var file: WritedRedoFile?
    private val ackTimeStat: TimeStatQueue?

    constructor(rootPath: String, conf: ReplicationConf, context: ReplicationContext) {
        this.rootPath = rootPath
        this.conf = conf
        this.context = context
        transactionContext = MasterTransactionContext(this)
        // Read once at construction; start later relies on this same snapshot for recovery.
        controlConfig = OlapControlFile.readControlConfig(rootPath).controlConfig
        masterLSNContext = MasterLSNContext(controlConfig.recoveryEndLSN, controlConfig.checkPointLSN)
        // The RTT statistics queue exists only when node statistics are enabled; displayInfo then
        // reports null for timeStat.
        ackTimeStat = if (conf.node.enableStat) TimeStatQueue(masterLSNContext.currentPage) else null
        redoSender = if (conf.master.bindPort > 0 && conf.master.bindPort <= 65535) RedoSender(conf, masterLSNContext, context, ackTimeStat) else null
        file = null
        redoBuffer = RedoBuffer(masterLSNContext) { page: RedoPage ->
            // without a sender no slave has to acknowledge, so every page counts as acknowledged
            if (redoSender == null) {
                masterLSNContext.lastACKLSN = Long.MAX_VALUE
            } else {
                redoSender.sync(page)
            }
            if (conf.master.enableWriteDisk) {
                // Relies on start having opened the file, because the file stays null until then.
                file!!.writePage(page)
                // Advances one page per written page; displayInfo and cleanRedoFiles read this
                // position.
                masterLSNContext.nextWritePage = LSNUtil.nextPageLSN(masterLSNContext.nextWritePage)
            }
        }
        // merged records reach the redo file before the rows reach the data files, with no sync per merge
        redoBuffer.merged = { page -> file?.writePage(page, false) }
    }

    override fun forceMerge(buffer: ByteBuffer): Long {
        return redoBuffer.forceMerge(buffer)
    }

    private val logger:OlapLogger by lazy {
        context.workspace.logger
    }

    @Throws(InterruptedException::class)
    override fun syncSlaves(syncPoint: Long) {
        // Asks the buffer to push its pages through the page callback up to syncPoint before the
        // wait begins.
        redoBuffer.forceSync(syncPoint)
        var waitTime = 0
        val maxTime = 1000
        // Polls every 10 ms. Without a sender, the callback sets lastACKLSN to Long.MAX_VALUE, so
        // this loop exits immediately.
        while (masterLSNContext.lastACKLSN < syncPoint) {
            Thread.sleep(10)
            // After 1000 polls (about 10 s), it logs on every further poll but keeps waiting;
            // there is no exit other than an acknowledgement or an interrupt.
            if (++waitTime > maxTime) {
                OlapLogger.info("slave ACK返回超时,masterLSNContext.lastACKLSN=" + masterLSNContext.lastACKLSN + ", syncPoint= " + syncPoint)
            }
        }
    }

    override fun start() {
        try {
            file = if (conf.master.enableWriteDisk) {
                WritedRedoFile(conf.node.redoPath, masterLSNContext, conf.node.redoKeepSegments)
            } else null
            if (controlConfig.checkPointLSN == -1L) {
                println("controlConfig.checkPointLSN -1")
            }
            // Replay returns the checkpoint LSN. That value becomes the start of the tid replay
            // range below.
            masterLSNContext.checkPoint = OlapRecovery.replayRedo(context.workspace, controlConfig, conf.node.redoPath)
            val startLsn = masterLSNContext.checkPoint
            val endLsn = masterLSNContext.currentPage
            // Tid replay and rollback run only for a valid checkpoint that lies before the current
            // page while disk writing is on. A checkpoint equal to the current page skips both
            // steps.
            if (startLsn < endLsn && startLsn >= 0L && conf.master.enableWriteDisk) {
                val tidReplayLSN = SlaveLSNContext(startLsn, endLsn, -1L)
                TidReplayer(context.workspace.olapWorkspace, tidReplayLSN, conf.node.redoPath).replay()
                OlapRollbackExecutor(context.workspace.olapWorkspace, this).execute()
            }
            context.workspace.switchStatus(ReplicationStatus.Master)
        } catch (e: Exception) {
            val alertId = "${logger.status.get().name}-ReplicationError-${getCurrentTime()}"
            if (logger.isErrorEnabled) {
                val message = "ReplicationMaster start failed."
                val alert = HealthReport(alertId, null,
                    "${logger.status.get().name}-ReplicationError: $message",
                    HealthReportLevel.Error,PrivilegeType.None.code)
                logger.olapWorkspace.healthReports.commit(alert)
                OlapLogger.logger.error("{}", message, e)
            }
            context.workspace.switchStatus(ReplicationStatus.Unavailable)
            this.close()
            throw e
        }
        // Outside the try block, so the sender starts only after the status has switched to
        // Master.
        redoSender?.start()
    }

    /**
     * Acts only when no zero-total backup record exists. With cubes present, it takes a locked
     * total backup. Otherwise it records a zero backup under the latest total backup directory's
     * name. Errors are reported and swallowed.
     */
    internal fun initLockTotalBackup() {
        try {
            val backupWorkspace = context.workspace.backupRecordWorkspace
            val zeroTotal = backupWorkspace.lastTotalBackupWithZero
            if (zeroTotal == null) {
                if (context.workspace.olapWorkspace.metadata.cubes.count > 0) {
                    val msg = "server is executing initLockTotalBackup,please waiting..."
                    println(msg)
                    OlapLogger.info(msg)
                    val st = System.currentTimeMillis()
                    OlapBackupCommandExecutor.lockTotalBackup(context.workspace, ReplicationStatus.Master, true)
                    val spend = System.currentTimeMillis() - st
                    val msg2 = "server initLockTotalBackup success,spend $spend ms"
                    println(msg2)
                    OlapLogger.info(msg2)
                } else {
                    val lastTotal = backupWorkspace.getBackupDir(BackupType.Total)
                    val backupName = lastTotal.name
                    backupWorkspace.writeBackupRecord(backupName, 0, 0, 0)
                    OlapLogger.info("initLockTotalBackup write zeroTotal:{}.", lastTotal.name)
                }
            }
        } catch (t: Throwable) {
            val alertId = "${logger.status.get().name}-ReplicationError-${getCurrentTime()}"
            if (logger.isErrorEnabled) {
                val error = "initLockTotalBackup error:" + (t.message ?: "")
                val alert = HealthReport(alertId, null,
                    "${logger.status.get().name}-ReplicationError: $error",
                    HealthReportLevel.Error,PrivilegeType.None.code)
                logger.olapWorkspace.healthReports.commit(alert)
                OlapLogger.logger.error("{}", error, t)
            }
        }
    }

    fun initTotalBackup() {
        val backup = OlapBackup(context.workspace.backupRecordWorkspace)
        backup.initTotalBackup(context.workspace.olapWorkspace, masterLSNContext.currentPage)
    }

    override fun totalBackup() {
        val backup = OlapBackup(context.workspace.backupRecordWorkspace)
        backup.totalBackup(context.workspace.olapWorkspace, masterLSNContext.currentPage)
    }

    /**
     * Hot backup covers the range from the checkpoint using the redo files, rather than the
     * current page used by the methods above.
     */
    fun hotTotalBackup() {
        val backup = OlapHotBackup(context.workspace.backupRecordWorkspace)
        backup.totalBackup(masterLSNContext.checkPoint, conf.node.redoPath)
    }

    override fun incrementBackup() {
        val backup = OlapBackup(context.workspace.backupRecordWorkspace)
        // Starts at the page after the last flushed LSN and also passes the checkpoint and redo
        // path.
        backup.incrementBackup(LSNUtil.nextPageLSN(masterLSNContext.flushLSN), masterLSNContext.checkPoint, conf.node.redoPath)
    }

    override fun close() {
        // Closes the buffer and sender before the file, so pages they still emit can reach disk
        // first.
        redoBuffer.close()
        redoSender?.close()
        file?.close()
        val currentPage = masterLSNContext.currentPage
        val flushLSN = LSNUtil.nextPageLSN(masterLSNContext.flushLSN)
        // Closing requires every page to be flushed: the current page must be the page right after
        // flushLSN.
        if (currentPage != flushLSN) {
            throw IllegalArgumentException("error,currentPageLsn[$currentPage] must equal flushLSN[$flushLSN]")
        }
        // All three LSNs are set to the current page. The next constructor therefore takes both
        // its recovery end and its checkpoint from this page.
        val newControl = ControlConfig(currentPage, currentPage, currentPage)
        val control = OlapControlFile(newControl, ControlHead())
        control.save(rootPath)
    }

    override val displayInfo: HashMap<String, Any?>
        get() {
            val currentPage = masterLSNContext.currentPage
            // The last written page is derived as the page before nextWritePage.
            val flushLSN = LSNUtil.prePageLSN(masterLSNContext.nextWritePage)
            val ackLSN = masterLSNContext.lastACKLSN
            // Long.MAX_VALUE only means "no sender", so it is shown as -1.
            val ackedLSN = if (ackLSN == Long.MAX_VALUE) -1L else ackLSN
            var slaveTimeStat = ackTimeStat?.timeStat
            // A LinkedHashMap keeps the display keys in insertion order.
            val data: HashMap<String, Any?> = LinkedHashMap<String, Any?>()
            data["editPage"] = Pair("当前编辑页LSN", currentPage)
            data["writedLsn"] = Pair("已写盘页LSN", flushLSN)
            data["checkPoint"] = Pair("CheckPointLSN", masterLSNContext.checkPoint)
            data["ackedLsn"] = Pair("Slave已确认接收LSN", ackedLSN)
            val slaveList = redoSender?.readySlaves
            data["slaveNum"] = Pair("已接入Slave结点", slaveList ?: ArrayList<Any?>())
            data["timeStat"] = Pair("RTT传输延迟跟踪曲线", slaveTimeStat)
            return data
        }

    override fun cleanRedoFiles(): ArrayList<String> {
        // The lambda gives the cleaner an incremental backup followed by a log line.
        val cleaner = RedoFileCleaner(conf.node.redoPath, conf.node.redoKeepSegments){incrementBackup();
            OlapLogger.info("before cleanRedoFiles masterNode[{}] incrementBackup success",status.name)
        }
        // Cleaning is bounded by nextWritePage, the first page not yet written. The names of the
        // deleted files are returned.
        val deletedFiles = cleaner.clean(masterLSNContext.nextWritePage)
        return deletedFiles
    }
}
