/*
 * Sends recovery data to another node by HTTP POST to the dbmanage web service. One path sends
 * headers with a start LSN and hands the open connection to a caller-supplied action; the other
 * streams a file as the request body. Both paths end the same way: validateResult throws when the
 * status is not 200, and safeClose then releases the connection. For a 500 status, the error body
 * is parsed as JSON ExceptionInfo through the shared JsonHelper mapper; for other failing
 * statuses, the raw body text becomes the exception message.
 */
package kd.bos.olapServer2.tools

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel

import kd.bos.olapServer2.dataSources.ExceptionInfo

import org.slf4j.LoggerFactory

class HttpTools {

    companion object {

        private val logger = LoggerFactory.getLogger(this.javaClass)

        fun remoteGetRecoveryFiles(ipAddress: String, startLsn: Long, token: String, action: (HttpURLConnection) -> Unit) {
            var http: HttpURLConnection? = null
            try {
                val url = URL("http://$ipAddress/bos-olap-webserver/services/dbmanage/getRecoveryFilesByStartLsn")
                http = url.openConnection() as HttpURLConnection
                http.requestMethod = "POST"
                http.doOutput = true
                http.useCaches = false

                http.setRequestProperty("Content-Type", "text/plain")
                http.setRequestProperty("Accept-Encoding", "gzip,deflate")
                http.setRequestProperty("ClientVersion", "2")
                http.setRequestProperty("startLsn", startLsn.toString())
                http.setRequestProperty("Authorization", token)

                // The action must write any request body or read the response here, because the
                // status check runs in the finally block after it returns.
                action.invoke(http)
            } finally {
                try {
                    // The inner try makes sure the connection is still closed when validateResult
                    // throws.
                    http?.let { validateResult(it) }
                } finally {
                    safeClose(http)
                }
            }
        }


        /**
         * 传输回复的binlog文件
         * @param ipAddress 从节点地址
         * @param token 验证信息
         * @param cubeNameNew 增量同步数据源名称，恢回复数据源名称
         * @param inputFile binlog文件
         */
        fun transportRecoveryFile(
            ipAddress: String, token: String, cubeNameNew: String, inputFile: File
        ) {

            try {

                transportRecoveryFileCore(ipAddress, cubeNameNew, inputFile, token)

            } catch (ex: Exception) {
                // transportRecoveryFileCore copies the original message text into its wrapper, so
                // the marker is still visible here. A match is rethrown with a resource message
                // and the cause attached; anything else is rethrown unchanged.
                if (ex.message?.contains("#HttpCommandExecutor200") == true) {

                    throw  RuntimeException(
                        Res.replicationSlaveException_3, ex)

                }

                throw ex
            }

        }

        private fun transportRecoveryFileCore(ipAddress: String, cubeNameNew: String, inputFile: File, token: String) {
            val conn = URL("http://$ipAddress/bos-olap-webserver/services/dbmanage/transportFile").openConnection() as HttpURLConnection
            var outputChannel: WritableByteChannel? = null
            var ous: OutputStream? = null
            try {

                conn.run {
                    requestMethod = "POST"
                    doOutput = true
                    useCaches = false

                    setRequestProperty("Content-Type", "application/octet-stream")
                    setRequestProperty("Accept-Encoding", "gzip,deflate")
                    setRequestProperty("ClientVersion", "2")
                    setRequestProperty("cubeName", cubeNameNew)
                    setRequestProperty("fileName", inputFile.name)
                    setRequestProperty("Authorization", token)

                    // The body length is declared up front as the file size, so the bytes copied
                    // below must add up to exactly inputFile.length().
                    setFixedLengthStreamingMode(inputFile.length())
                    ous = this.outputStream
                    outputChannel = Channels.newChannel(ous!!)
                    // The 4096-byte buffer is reused: flip readies the read bytes for writing, and
                    // clear empties it for the next read until read returns -1.
                    val buffer = ByteBuffer.allocate(4096)

                    Channels.newChannel(FileInputStream(inputFile)).use { inputChannel ->
                        while (inputChannel.read(buffer) >= 0) {
                            buffer.flip()
                            outputChannel!!.write(buffer)
                            buffer.clear()
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any failure, including errors, becomes a RuntimeException whose message names
                // the cube and target address.
                throw RuntimeException("transport recovery file[$cubeNameNew] to[$ipAddress] error:${e.message}")
            }finally {
                // The output is closed before validateResult so the request body is complete
                // before the response code is requested.
                ous?.close()
                outputChannel?.close()
                try {
                    validateResult(conn)
                } finally {
                    safeClose(conn)
                }
            }
        }

        private fun validateResult(connection: HttpURLConnection) {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                val strBuilder = StringBuilder()
                BufferedReader(InputStreamReader(connection.errorStream, "utf-8")).use { reader ->

                    var line = reader.readLine()
                    val lineSeparator = System.lineSeparator()

                    while (line != null) {

                        // A separator goes only between lines, so lines "a" and "b" give "a",
                        // separator, "b", with nothing trailing.
                        if (strBuilder.isNotEmpty()) {
                            strBuilder.append(lineSeparator)
                        }
                        strBuilder.append(line)

                        line = reader.readLine()
                    }
                }


                if (connection.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {

                    // A 500 body is expected to be JSON ExceptionInfo; its errorMsg is logged with
                    // its stackTrace and then thrown.
                    val exInfo = JsonHelper.mapper.readValue(strBuilder.toString(), ExceptionInfo::class.java)
                    logger.error(exInfo.errorMsg, exInfo.stackTrace)
                    throw RuntimeException(exInfo.errorMsg)
                } else {
                    throw RuntimeException(strBuilder.toString())
                }
            }
        }


        private fun safeClose(connection: HttpURLConnection?) {
            if (connection != null) {
                // The input stream is read and closed only for status 200, since HttpURLConnection
                // throws from getInputStream on error statuses.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream?.close()
                }
                connection.disconnect()
            }
        }
    }
}
