package com.torsatra.k.judge

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/* ---------- 行存储：平铺的字符串对象组成的 JSON 数组 ---------- */

/** null 或空串为空表；不是这种数组的文本抛异常。 */
fun parseRows(s: String?): MutableList<MutableMap<String, String>> {
    if (s.isNullOrEmpty()) return mutableListOf()
    return Json.parseToJsonElement(s).jsonArray.mapTo(mutableListOf()) { row ->
        row.jsonObject.mapValuesTo(linkedMapOf()) { it.value.jsonPrimitive.content }
    }
}

fun dumpRows(rows: List<Map<String, String>>): String =
    JsonArray(rows.map { r -> JsonObject(r.mapValues { JsonPrimitive(it.value) }) }).toString()

/** 对象里 key 下那个数组的 JSON 文本；没有这个 key 时为空串。 */
fun sliceArray(s: String, key: String): String =
    Json.parseToJsonElement(s).jsonObject[key]?.jsonArray?.toString() ?: ""
