// Stand-in for the outside update service that UpdHost asks, on this machine only (loopback):
// GET /update.json answers the update metadata {versionName, versionCode, url, sha256} built from
// what it is given (the file's bytes and a version), and GET <url> serves those bytes. The app finds
// it through its setting "upd.url" (prefs "xlr-k-llm") = `metaUrl`. Start: see README.
package com.torsatra.k.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateServer(
    private val file: ByteArray, private val versionName: String, private val versionCode: Int, port: Int = 0,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val metaUrl: String get() = "http://localhost:$port/update.json"
    val fileUrl: String get() = "http://localhost:$port/guatai-$versionCode.apk"

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/update.json" -> {
                val sha = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
                val meta = JSONObject().put("versionName", versionName).put("versionCode", versionCode)
                    .put("url", fileUrl).put("sha256", sha)
                send(ex, 200, "application/json; charset=utf-8", meta.toString().toByteArray(Charsets.UTF_8))
            }
            path == "/guatai-$versionCode.apk" -> send(ex, 200, "application/vnd.android.package-archive", file)
            else -> send(ex, 404, "text/plain; charset=utf-8", "no route $path".toByteArray(Charsets.UTF_8))
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Runs the stand-in until killed: args = the file to offer, versionName, versionCode, port. */
fun main(args: Array<String>) {
    val server = UpdateServer(File(args[0]).readBytes(), args[1], args[2].toInt(), args.getOrNull(3)?.toInt() ?: 8790).start()
    println("update service stand-in: set upd.url to ${server.metaUrl} (serves ${server.fileUrl})")
}
