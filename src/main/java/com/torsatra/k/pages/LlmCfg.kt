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
