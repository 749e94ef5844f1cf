/*
 * Downloads the update and opens the system installer, reporting progress and errors through msg.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState

internal suspend fun aboutPageInstall(item: UpdItem, busy: MutableState<Boolean>, msg: MutableState<String>) {
  try {
    val f = Upd.download(item); busy.value = false; msg.value = "已下好，正在打开系统安装器…"
    // Install errors are caught on their own, so busy, already cleared, stays false.
    try { Upd.install(f) } catch (e: Exception) { msg.value = e.message ?: "打不开系统安装器" }
  } catch (e: Exception) { busy.value = false; msg.value = e.message ?: "下载失败，稍后再试" }
}
