/*
 * Cleans display text by dropping invisible control characters, deleting stray single digits
 * between or before CJK characters, turning half-width punctuation after CJK into full-width,
 * collapsing repeated commas and periods, and trimming trailing whitespace; the regexes share one
 * CJK range and run in a fixed order.
 */
package com.torsatra.k.judge

// 汉字之间不该出现阿拉伯数字——LLM 常见笔误（"刑4克"/"世0下"/"应已4岁"/"乾5"）。
private const val CJK = "\\u3400-\\u4dbf\\u4e00-\\u9fff\\uf900-\\ufaff"
// 汉字 + 单个数字 + 汉字 → 笔误，删数字。
private val RE_DIGIT_IN_CJK = Regex("([$CJK])[0-9]([$CJK])")
// 同一个汉字夹着单个数字（"好1好"）→ 合并成一个字。
private val RE_DIGIT_BETWEEN_SAME = Regex("([$CJK])[0-9]\\1")
// 行首 / 加粗标记之后紧跟单个阿拉伯数字 + 汉字：「**3一下也难获**」「3烧伤」→ 吃掉数字。
private val RE_LEAD_DIGIT = Regex("^(\\*\\*\\s*)?[0-9](?=[$CJK])", RegexOption.MULTILINE)
// 英文/半角逗号、冒号、分号、感叹号、问号紧贴在汉字后 → 换成中文全角。
// 半角句号「.」不在此表。
private val RE_HALF_PUNCT_AFTER_CJK = Regex("([$CJK])([,;:!?])")
/**
 * Keys are exactly the five characters the punctuation regex captures, so every lookup finds a
 * full-width form.
 */
private val FULL = mapOf(',' to '，', ';' to '；', ':' to '：', '!' to '！', '?' to '？')

/**
 * 供展示的断辞文本后处理。只管"数字/标点笔误"，不改写断辞实质：
 * 汉字间的单个阿拉伯数字删掉；行首紧跟汉字的单个数字删掉；半角标点紧贴汉字一律换成中文全角；
 * 连续的「，」「。」合并；行末空白删掉。
 */
fun tidyDuanci(input: String?): String {
    // Null input yields an empty string.
    var s = input ?: return ""
    if (s.isEmpty()) return s
    // 零宽字符、方向控制符和 BOM 先删掉。
    s = s.replace(Regex("[\\u200b-\\u200f\\u2028-\\u202e\\ufeff]"), "")
    // 数字笔误：跑三遍（修一处常掀出下一处）。
    repeat(3) {
        // The same-character rule runs first, so "好1好" becomes "好" rather than "好好"; repeats are
        // needed because matches consume their characters, e.g. "甲1乙2丙" needs two passes.
        val next = RE_DIGIT_IN_CJK.replace(RE_DIGIT_BETWEEN_SAME.replace(s, "$1"), "$1$2")
        if (next != s) s = next
    }
    // 行首 / 标签后的阿拉伯数字：「**3一下也难获**」「3烧伤」→ 删前缀数字。
    s = RE_LEAD_DIGIT.replace(s, "$1")
    // 标点：汉字后紧贴的半角标点 → 中文全角。
    s = RE_HALF_PUNCT_AFTER_CJK.replace(s) { m -> m.groupValues[1] + (FULL[m.groupValues[2][0]] ?: m.groupValues[2][0]) }
    // 重复标点：连着的多枚合并成一枚。
    s = s.replace(Regex("，{2,}"), "，").replace(Regex("。{2,}"), "。")
    // 行末空白（空格、制表符、全角空格）删掉，行内的空白不动。
    s = s.replace(Regex("[ \\t\\u3000]+$", RegexOption.MULTILINE), "")
    return s
}
