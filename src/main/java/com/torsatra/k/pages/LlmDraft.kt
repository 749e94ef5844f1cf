/*
 * Keeps editable settings as Compose state in a singleton, so the UI recomposes as fields change.
 * Call ensure() before showing them; until then they hold defaults, not stored values. cfg() turns
 * the text back into a trimmed LlmCfg.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 配置草稿（Compose 状态），首次 ensure() 时从 LlmStore 载入。
 */
object LlmDraft {
    /**
     * Makes ensure() load from the store only once, so later calls do not overwrite edits.
     */
    private var ready = false

    var base by mutableStateOf("")
    var model by mutableStateOf("")
    var key by mutableStateOf("")
    var temp by mutableStateOf("0.5")
    var wire by mutableStateOf("direct")
    var proxy by mutableStateOf("http://127.0.0.1:8788")

    /** 显出/掩藏 key 明文。 */
    var eye by mutableStateOf(false)

    /** 拉取到的模型列表，以及拉取时的提示与备注。 */
    var models by mutableStateOf(emptyList<String>())
    var pullHint by mutableStateOf("")
    var modelsNote by mutableStateOf("")

    var customK by mutableStateOf("")

    fun ensure() {
        if (ready) return
        val c = LlmStore.load()
        base = c.base; model = c.model; key = c.key
        // Temperature is held as text, e.g. 0.5 becomes "0.5".
        temp = c.temp.toString(); wire = c.wire; proxy = c.proxy
        ready = true
    }

    /** 由草稿生成配置；温度无法解析时取 0.5。 */
    fun cfg(): LlmCfg {
        val tp = temp.toDoubleOrNull()
        return LlmCfg(wire, base.trim(), model.trim(), key.trim(),
            tp ?: 0.5, proxy.trim())
    }
}
