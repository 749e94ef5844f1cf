package com.torsatra.k.pages

// 服务商条目
data class Prov(val k: String, val n: String, val base: String, val model: String, val note: String, val url: String = "")

// 预设服务商（OpenAI 兼容接口）；首项与 LlmCfg 的默认配置一致。
internal val PROVS = listOf(
    Prov("deepseek", "DeepSeek", "https://api.deepseek.com", "deepseek-chat", "国内 · 便宜稳定", "https://platform.deepseek.com/api_keys"),
    Prov("siliconflow", "硅基流动", "https://api.siliconflow.cn/v1", "deepseek-ai/DeepSeek-V3", "国内 · 模型多", "https://cloud.siliconflow.cn/account/ak"),
    Prov("kimi", "Kimi", "https://api.moonshot.cn/v1", "moonshot-v1-8k", "国内 · 月之暗面", "https://platform.moonshot.cn/console/api-keys"),
    Prov("zhipu", "智谱 GLM", "https://open.bigmodel.cn/api/paas/v4", "glm-4-flash", "国内 · 新号送体验包", "https://open.bigmodel.cn/usercenter/apikeys"),
    Prov("openai", "OpenAI", "https://api.openai.com/v1", "gpt-4o-mini", "需能访问外网", "https://platform.openai.com/api-keys"),
)
