package com.torsatra.k

import android.content.Context
import android.content.Intent
import com.torsatra.k.stub.UpdateServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Settings › about: update check, download and installer, links. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE)
    private var server: UpdateServer? = null

    @After fun stop() { server?.stop() }

    /** Points the app at [url] for updates, starts it and opens settings › 关于. */
    private fun about(url: String): Ui {
        prefs.edit().putString(UpdHost.K_URL, url).commit()
        val a = launchApp()
        val ui = Ui(a.window.decorView)
        ui.enterApp().openSettings("关于")
        return ui
    }

    /** One start: error, current, newer (download, installer), a link. */
    @Test
    fun updateCheckDownloadInstallAndLinks() {
        val port = java.net.ServerSocket(0).use { it.localPort }
        val ui = about("http://localhost:$port/update.json")
        ui.tap("检查更新")
        assertTrue(ui.texts().toString(), ui.waitFor("Connection refused", 8000))

        server = UpdateServer(ByteArray(1), "same", BuildConfig.VERSION_CODE).start()
        prefs.edit().putString(UpdHost.K_URL, server!!.metaUrl).commit()
        ui.tap("检查更新")
        assertTrue(ui.texts().toString(), ui.waitFor("已是最新版本", 8000))
        server!!.stop()

        server = UpdateServer("stand-in apk bytes".toByteArray(), "9.9", BuildConfig.VERSION_CODE + 1).start()
        prefs.edit().putString(UpdHost.K_URL, server!!.metaUrl).commit()
        ui.tap("检查更新")
        assertTrue(ui.texts().toString(), ui.waitFor("发现新版本 v9.9", 8000))
        ui.tap("立即更新")
        assertTrue(ui.texts().toString(), ui.waitFor("正在打开系统安装器", 8000))
        val file = File(app.cacheDir, "upd/guatai-${BuildConfig.VERSION_CODE + 1}.apk")
        assertEquals("stand-in apk bytes", file.readText())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals(file.name, started.data!!.lastPathSegment)

        // no browser resolves ACTION_VIEW here, so a link opens the in-app WebView
        ui.reveal("HYG 星表"); ui.tapExact("HYG 星表")
        val web = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web?.component?.className)
        assertEquals("https://github.com/astronexus/HYG-Database/blob/main/hyg/README.md", web.getStringExtra("url"))
    }
}
