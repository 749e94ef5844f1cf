/*
 * Runs Upd.check and writes the outcome into shared Compose states, clearing busy on success and
 * failure alike.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState

internal suspend fun aboutPageCheck(busy: MutableState<Boolean>, msg: MutableState<String>, ready: MutableState<UpdItem?>) {
  try {
    val u = Upd.check(); busy.value = false
    // When an update exists, an empty versionName falls back to showing versionCode.
    if (u == null) { msg.value = "已是最新版本（v${Platform.version ?: "?"}）"; ready.value = null }
    else { ready.value = u; msg.value = "发现新版本 v${u.versionName.ifEmpty { "${u.versionCode}" }}　点「立即更新」下载" }
  } catch (e: Exception) { busy.value = false; ready.value = null; msg.value = e.message ?: "暂时连不上更新服务，稍后再试" }
}
