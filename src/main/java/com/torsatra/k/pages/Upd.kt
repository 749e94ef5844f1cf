/*
 * Runs optional Platform update hooks: check and download on the IO dispatcher, install directly;
 * each throws RuntimeException when its hook is null, and available reports only whether the check
 * hook exists.
 */
package com.torsatra.k.pages

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Upd {
    val available: Boolean get() = Platform.updCheck != null

    suspend fun check(): UpdItem? = withContext(Dispatchers.IO) {
        val fn = Platform.updCheck ?: throw RuntimeException("这条线没有应用内更新")
        val u = fn()
        // Equal version codes count as not newer.
        if (u == null || u.versionCode <= Platform.versionCode) null else u
    }

    suspend fun download(item: UpdItem): String = withContext(Dispatchers.IO) {
        val fn = Platform.updDownload ?: throw RuntimeException("这条线没有应用内更新")
        fn(item.url, "guatai-${item.versionCode}.apk")
    }

    fun install(path: String) {
        val fn = Platform.updInstall ?: throw RuntimeException("这条线没有应用内更新")
        fn(path)
    }
}
