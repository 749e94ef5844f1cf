package com.torsatra.k

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.torsatra.k.judge.dumpRows
import com.torsatra.k.judge.parseRows
import com.torsatra.k.pages.RecStore
import com.torsatra.k.pages.CastFx
import com.torsatra.k.pages.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Settings › data: export, import, clear, reset (issue 9). */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val sp get() = RuntimeEnvironment.getApplication().getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE)
    private val cases = listOf(
        mutableMapOf("id" to "c1", "t" to "2026-12-01 09:00", "q" to "面试能过吗", "gua" to "大安"),
        mutableMapOf("id" to "c2", "t" to "2026-12-02 10:00", "q" to "钥匙在哪", "gua" to "留连"),
    )
    private val rules = listOf(mutableMapOf("id" to "r1", "at" to "2026-12-03", "q" to "面试能过吗", "rule" to "先看用神"))

    /** Taps the [n]th node whose text is exactly [text]. */
    private fun Ui.tapNth(text: String, n: Int, root: android.view.View) {
        val node = nodes().filter { (_, x) -> x.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }[n].second
        tapAt(root, node.boundsInRoot.center.x, node.boundsInRoot.center.y)
    }

    /** Answers the system picker the app just opened with [file]. */
    private fun answer(a: Activity, action: String, file: File, ui: Ui) {
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(action, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ui.idle(300)
    }

    // The app's objects outlive one test in this JVM; each test starts as a fresh process would.
    @Before fun fresh() {
        Session.clear(); CastFx.playing = false
        Session.splashOn = true; Session.cardReveal = false; Session.chromeReveal = false; Session.cardShellOn = false
        Session.swipeUnlocked = false; Session.guideOn = false; Session.guideStep = 0; Session.settingsOpen = false
        Session.settingsPage = ""; Session.settingsTab = "llm"; Session.recordsOpen = false; Session.recProg = 0f
    }

    @Test
    fun exportImportClearAndReset() {
        sp.edit().putString("xlr-cases", dumpRows(cases)).putString("xlr-rules", dumpRows(rules))
            .putString("llm.key", "sk-1").commit()
        val a = launchApp()
        val ui = Ui(a.window.decorView)
        ui.idle(3000)
        if (ui.texts().any { "点击进入" in it }) ui.enter()
        if (ui.texts().contains("跳过")) ui.tap("跳过")
        Session.settingsOpen = true; ui.idle(800)   // what the records drawer's 设置 does
        ui.tap("数据"); ui.idle(800)

        // export: the case book, then the rules, each through the system's create-document picker
        val caseFile = File.createTempFile("cases", ".json"); val ruleFile = File.createTempFile("rules", ".json")
        ui.tapNth("导出", 0, a.window.decorView)
        answer(a, Intent.ACTION_CREATE_DOCUMENT, caseFile, ui)
        assertEquals(cases, parseRows(caseFile.readText()))
        ui.tapNth("导出", 1, a.window.decorView)
        answer(a, Intent.ACTION_CREATE_DOCUMENT, ruleFile, ui)
        assertEquals(rules, parseRows(ruleFile.readText()))

        // import into an empty store
        sp.edit().remove("xlr-cases").remove("xlr-rules").commit()
        ui.tap("导入")
        answer(a, Intent.ACTION_OPEN_DOCUMENT, caseFile, ui)
        assertTrue(ui.texts().toString(), ui.texts().any { "✓ 导入 2 则卦例、0 条准则" in it })
        assertEquals(cases, RecStore.load())

        // clear: the cases go to the trash
        ui.tapNth("清空", 0, a.window.decorView)
        assertEquals(0, RecStore.load().size)
        assertEquals(listOf("c1", "c2"), RecStore.loadDeleted().map { it["id"] })

        // reset: two taps empty the cases and the model settings
        ui.scrollTo("全部重置")
        ui.tap("重置"); ui.tap("真的要重置？")
        assertEquals("[]", sp.getString("xlr-cases", null))
        assertEquals("", sp.getString("llm.key", null))
    }
}
