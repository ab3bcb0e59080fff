package kd.bos.olapServer2.replication

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * The master side of streaming replication, on its own port (conf master bindPort).
 * A slave connects and sends the LSN it wants pages from (a long; -1 for new pages only). It gets
 * the written pages from that LSN on, then every page synced: the page LSN (long), the page length
 * (int) and the page bytes. It acknowledges each page by sending back its LSN (long), which moves
 * lastACKLSN past that page. While no slave is ready, sync acknowledges each page itself.
 */
class RedoSender(
    private val conf: ReplicationConf,
    private val ctx: MasterLSNContext,
    context: ReplicationContext,
    private val timeStat: TimeStatQueue?
) {
    private class Slave(val socket: Socket) {
        val output = DataOutputStream(socket.getOutputStream().buffered())
        val name: String = socket.remoteSocketAddress.toString()
    }

    private val slaves = ArrayList<Slave>()
    private var serverSocket: ServerSocket? = null
    @Volatile
    private var closed = false
    private var lastPage: RedoPage? = null

    val readySlaves: List<String>
        @Synchronized get() = slaves.map { it.name }

    fun start() {
        val server = ServerSocket(conf.master.bindPort)
        serverSocket = server
        thread(isDaemon = true, name = "redo-sender-accept") {
            while (!closed) {
                val socket = try {
                    server.accept()
                } catch (e: Exception) {
                    if (!closed) OlapLogger.logger.error("{}", "redo sender accept failed", e)
                    break
                }
                try {
                    addSlave(socket)
                } catch (e: Exception) {
                    OlapLogger.logger.error("{}", "redo sender lost slave ${socket.remoteSocketAddress}", e)
                    socket.close()
                }
            }
        }
    }

    private fun addSlave(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val startLsn = input.readLong()
        val slave = Slave(socket)
        synchronized(this) {
            // the slave first gets the written pages it asks for, then joins the synced pages
            var next = startLsn
            if (startLsn >= 0 && conf.master.enableWriteDisk) {
                for (page in WritedRedoFile.readPages(conf.node.redoPath, startLsn, ctx.nextWritePage)) {
                    send(slave, page)
                    next = LSNUtil.nextPageLSN(page.lsn)
                }
            }
            val last = lastPage
            if (last != null && startLsn >= 0 && last.lsn >= next) send(slave, last)
            slave.output.flush()
            slaves.add(slave)
        }
        OlapLogger.info("slave {} connected from LSN {}", slave.name, startLsn)
        thread(isDaemon = true, name = "redo-sender-ack") {
            try {
                while (!closed) {
                    val lsn = input.readLong()
                    val ackEnd = LSNUtil.nextPageLSN(lsn)
                    synchronized(this) {
                        if (ackEnd > ctx.lastACKLSN) ctx.lastACKLSN = ackEnd
                    }
                    timeStat?.acked(lsn)
                }
            } catch (e: Exception) {
                if (!closed) OlapLogger.info("slave {} disconnected: {}", slave.name, e.toString())
            }
            removeSlave(slave)
        }
    }

    private fun send(slave: Slave, page: RedoPage) {
        slave.output.writeLong(page.lsn)
        slave.output.writeInt(page.buffer.limit())
        slave.output.write(page.buffer.array(), 0, page.buffer.limit())
    }

    @Synchronized
    private fun removeSlave(slave: Slave) {
        slaves.remove(slave)
        slave.socket.close()
        // with the last slave gone, what was sent counts as acknowledged
        val last = lastPage
        if (slaves.isEmpty() && last != null && LSNUtil.nextPageLSN(last.lsn) > ctx.lastACKLSN) {
            ctx.lastACKLSN = LSNUtil.nextPageLSN(last.lsn)
        }
    }

    /**
     * Sends the page to every ready slave; with none ready the page counts as acknowledged.
     */
    @Synchronized
    fun sync(page: RedoPage) {
        lastPage = page
        timeStat?.sent(page.lsn)
        for (slave in slaves.toList()) {
            try {
                send(slave, page)
                slave.output.flush()
            } catch (e: Exception) {
                OlapLogger.info("slave {} dropped: {}", slave.name, e.toString())
                removeSlave(slave)
            }
        }
        if (slaves.isEmpty()) {
            ctx.lastACKLSN = LSNUtil.nextPageLSN(page.lsn)
        }
    }

    fun close() {
        closed = true
        serverSocket?.close()
        synchronized(this) {
            slaves.forEach { it.socket.close() }
            slaves.clear()
        }
    }
}
