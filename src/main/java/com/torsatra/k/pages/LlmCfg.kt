/*
 * Holds connection settings for a chat-completions style API and turns them into request pieces: a
 * URL picked by the wire mode, JSON headers with an optional Bearer key, and a request body
 * assembled by hand. Every string put into the body passes through jsonStr, so quotes, backslashes
 * and control characters in prompts still produce well-formed JSON.
 */
package com.torsatra.k.pages

/**
 * LLM 连接配置：连接方式、接口地址、模型、key、温度与中转地址。
 */
data class LlmCfg(
    var wire: String = "direct",
    var base: String = "https://api.deepseek.com",
    var model: String = "deepseek-chat",
    var key: String = "",
    var temp: Double = 0.5,
    var proxy: String = "http://127.0.0.1:8788",
)

/** 接口地址：直连用 base，本地中转用 proxy；path 如 "/models"、"/chat/completions"。 */
internal fun LlmCfg.apiUrl(path: String): String =
    (if (wire == "proxy") proxy else base).trim().trimEnd('/') + path

/** 请求头：JSON，有 key 时带 Bearer。 */
internal fun LlmCfg.headers(): Map<String, String> =
    if (key.isEmpty()) mapOf("Content-Type" to "application/json")
    else mapOf("Content-Type" to "application/json", "Authorization" to "Bearer $key")

/** 对话请求体：系统提示 + 用户内容。 */
internal fun LlmCfg.chatBody(sys: String, user: String, stream: Boolean): String =
    "{\"model\":${jsonStr(model)},\"temperature\":$temp,\"stream\":$stream,\"messages\":[" +
        "{\"role\":\"system\",\"content\":${jsonStr(sys)}},{\"role\":\"user\",\"content\":${jsonStr(user)}}]}"

private fun jsonStr(s: String): String {
    val b = StringBuilder("\"")
    for (c in s) when {
        c == '"' -> b.append("\\\"")
        c == '\\' -> b.append("\\\\")
        c == '\n' -> b.append("\\n")
        c == '\r' -> b.append("\\r")
        c == '\t' -> b.append("\\t")
        c < ' ' -> b.append("\\u").append(c.code.toString(16).padStart(4, '0'))
        else -> b.append(c)
    }
    return b.append('"').toString()
}
