/*
 * STAND-IN, not part of the server: the other node's web service, as far as HttpTools calls it.
 * It serves, on 127.0.0.1:
 *   POST /bos-olap-webserver/services/dbmanage/transportFile: stores the body as
 *        <folder>/<cubeName header>/<fileName header>;
 *   POST /bos-olap-webserver/services/dbmanage/getRecoveryFilesByStartLsn: answers a zip of every
 *        stored file whose name (without extension) holds an LSN at or after the startLsn header.
 * A request whose Authorization header is not the token given at start, or any other fault, is
 * answered 500 with an ExceptionInfo JSON body (errorMsg, stackTrace).
 * Run: java -cp target/olap-server2.jar:target/test-classes stubs.RecoveryWebServiceStubKt <folder> <port> <token>
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.tools.JsonHelper
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class RecoveryWebServiceStub(private val folder: File, port: Int, private val token: String) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int
        get() = server.address.port

    init {
        server.createContext("$PATH/transportFile") { handle(it) { ex -> transportFile(ex) } }
        server.createContext("$PATH/getRecoveryFilesByStartLsn") { handle(it) { ex -> getRecoveryFiles(ex) } }
        server.start()
    }

    private fun transportFile(ex: HttpExchange) {
        val target = File(File(folder, safeName(ex, "cubeName")), safeName(ex, "fileName"))
        target.parentFile.mkdirs()
        ex.requestBody.use { body -> target.outputStream().use { body.copyTo(it) } }
        ex.sendResponseHeaders(200, -1)
    }

    private fun getRecoveryFiles(ex: HttpExchange) {
        val startLsn = header(ex, "startLsn").toLong()
        val files = folder.walkTopDown().filter { it.isFile && (lsnOf(it) ?: -1L) >= startLsn }
            .sortedBy { it.name }.toList()
        ex.responseHeaders.add("Content-Type", "application/zip")
        ex.sendResponseHeaders(200, 0)
        ZipOutputStream(ex.responseBody).use { zip ->
            for (file in files) {
                zip.putNextEntry(ZipEntry(file.relativeTo(folder).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    private fun handle(ex: HttpExchange, action: (HttpExchange) -> Unit) {
        try {
            if (ex.requestHeaders.getFirst("Authorization") != token) throw IllegalStateException("invalid token")
            action(ex)
        } catch (e: Exception) {
            val body = JsonHelper.mapper.writeValueAsBytes(mapOf("errorMsg" to (e.message ?: e.toString()), "stackTrace" to e.stackTraceToString()))
            ex.sendResponseHeaders(500, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        } finally {
            ex.close()
        }
    }

    private fun lsnOf(file: File): Long? = try {
        LSNUtil.getLsnByBackupFileName(file.nameWithoutExtension)
    } catch (e: NumberFormatException) {
        null
    }

    private fun header(ex: HttpExchange, name: String): String =
        ex.requestHeaders.getFirst(name) ?: throw IllegalArgumentException("header $name is missing")

    private fun safeName(ex: HttpExchange, name: String): String =
        header(ex, name).also { require(it.isNotEmpty() && !it.contains('/') && !it.contains('\\') && it != "..") { "bad $name: $it" } }

    override fun close() {
        server.stop(0)
    }

    companion object {
        const val PATH = "/bos-olap-webserver/services/dbmanage"
    }
}

fun main(args: Array<String>) {
    val stub = RecoveryWebServiceStub(File(args[0]), args[1].toInt(), args[2])
    println("recovery web service stand-in on 127.0.0.1:${stub.port}, folder ${args[0]}")
}
