// Stand-in for an outside model endpoint (OpenAI-style), on this machine only: GET …/models lists
// the models it serves; POST …/chat/completions answers at once, or as SSE `data:` lines ending in
// [DONE] when the body asks for "stream": true. A reply is built from the request it receives: one
// part for each 【…】 section that the system prompt asks for, each tied to the user's message, and a
// `RULE:` line when the prompt asks for one. With a key set, any other bearer key gets HTTP 401.
// Start: see README ("Model endpoint stand-in").
package com.torsatra.k.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class ModelEndpoint(private val models: List<String>, private val key: String? = null, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://localhost:$port/v1"

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (key != null && ex.requestHeaders.getFirst("Authorization") != "Bearer $key") {
            return send(ex, 401, JSONObject().put("error", JSONObject().put("message", "invalid api key")).toString())
        }
        when {
            ex.requestMethod == "GET" && path.endsWith("/models") ->
                send(ex, 200, JSONObject().put("data", JSONArray(models.map { JSONObject().put("id", it) })).toString())
            ex.requestMethod == "POST" && path.endsWith("/chat/completions") -> chat(ex)
            else -> send(ex, 404, JSONObject().put("error", JSONObject().put("message", "no route $path")).toString())
        }
    }

    private fun chat(ex: HttpExchange) {
        val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val model = req.optString("model")
        if (model !in models) {
            return send(ex, 404, JSONObject().put("error", JSONObject().put("message", "model $model not found")).toString())
        }
        val text = reply(model, req.optJSONArray("messages") ?: JSONArray())
        if (!req.optBoolean("stream")) {
            val msg = JSONObject().put("role", "assistant").put("content", text)
            return send(ex, 200, JSONObject().put("model", model)
                .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", msg))).toString())
        }
        ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        // Pieces of a few characters, as a model streams them.
        for (piece in text.chunked(6)) {
            val delta = JSONObject().put("content", piece)
            val chunk = JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta)))
            out.write("data: $chunk\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }
        out.write("data: [DONE]\n\n".toByteArray(Charsets.UTF_8))
        out.flush()
    }

    private fun reply(model: String, messages: JSONArray): String {
        val byRole = (0 until messages.length()).map { messages.getJSONObject(it) }
        val system = byRole.filter { it.optString("role") == "system" }.joinToString("\n") { it.optString("content") }
        val user = byRole.lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        val topic = user.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty().take(40)
        val sections = Regex("【([^】\\n]{1,10})】").findAll(system).map { it.groupValues[1] }.distinct().toList()
        val sb = StringBuilder()
        if (sections.isEmpty()) sb.append("$model：就「$topic」而言，").append(user.length).append("字所问，已读。\n")
        for (s in sections) sb.append("【$s】\n").append("$model 就「$topic」论$s。\n")
        if ("RULE:" in system) sb.append("RULE: 遇「").append(topic.take(12)).append("」一类，先看用神旺衰。\n")
        return sb.toString().trimEnd()
    }

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Runs the stand-in until killed: args = port, key ("-" for none), then the model names. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8788
    val key = args.getOrNull(1)?.takeIf { it != "-" }
    val models = args.drop(2).ifEmpty { listOf("stand-in-chat", "stand-in-reasoner") }
    val endpoint = ModelEndpoint(models, key, port).start()
    println("model endpoint stand-in on ${endpoint.base} serving $models")
}
