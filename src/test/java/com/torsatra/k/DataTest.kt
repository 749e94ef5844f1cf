package com.torsatra.k

import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import com.torsatra.k.judge.dumpRows
import com.torsatra.k.judge.parseRows
import com.torsatra.k.pages.RecStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Settings › 数据: export, import, clear, reset, and the Downloads backup. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sp get() = app.getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE)
    private val cases = listOf(
        mutableMapOf("id" to "c1", "t" to "2026-12-01 09:00", "q" to "面试能过吗", "gua" to "大安"),
        mutableMapOf("id" to "c2", "t" to "2026-12-02 10:00", "q" to "钥匙在哪", "gua" to "留连"),
    )
    private val rules = listOf(mutableMapOf("id" to "r1", "at" to "2026-12-03", "q" to "面试能过吗", "rule" to "先看用神"))
    private lateinit var activity: MainActivity

    /** Saves [cases] and [rules] and a model key, starts the app and opens settings › 数据. */
    private fun dataTab(withData: Boolean = true): Ui {
        sp.edit().clear().apply { if (withData) putString("xlr-cases", dumpRows(cases)).putString("xlr-rules", dumpRows(rules)).putString("llm.base", "https://stand.in").putString("llm.model", "m1").putString("llm.key", "sk-1") }.commit()
        activity = launchApp()
        return Ui(activity.window.decorView).enterApp().apply { openSettings("数据") }
    }

    /** Answers the system picker the app just opened (with [action]) with [file]. */
    private fun Ui.answer(action: String, file: File) {
        assertEquals(action, answerPicker(activity, file).action)
        idle(2200)   // the result's toast swallows taps while it shows
    }

    /** Scrolls [text] into view and taps the [n]-th button showing it, once the scroll has come to rest. */
    private fun Ui.press(text: String, n: Int = 0) { scrollTo(text); idle(1000); tapExact(text, n) }

    @Test
    fun exportReadsBackAndImportsIntoAnEmptyStore() {
        val ui = dataTab()
        val caseFile = File.createTempFile("cases", ".json"); val ruleFile = File.createTempFile("rules", ".json")
        ui.tapExact("导出", 0); ui.answer(Intent.ACTION_CREATE_DOCUMENT, caseFile)
        ui.tapExact("导出", 1); ui.answer(Intent.ACTION_CREATE_DOCUMENT, ruleFile)
        assertEquals(cases, parseRows(caseFile.readText()))
        assertEquals(rules, parseRows(ruleFile.readText()))

        sp.edit().remove("xlr-cases").remove("xlr-rules").commit()
        ui.tapExact("导入"); ui.answer(Intent.ACTION_OPEN_DOCUMENT, caseFile)
        assertTrue(ui.texts().toString(), ui.texts().contains("✓ 导入 2 则卦例、0 条准则（重复的跳过了）"))
        ui.tapExact("导入"); ui.answer(Intent.ACTION_OPEN_DOCUMENT, ruleFile)
        assertTrue(ui.texts().toString(), ui.texts().contains("✓ 导入 0 则卦例、1 条准则（重复的跳过了）"))
        assertEquals(cases, RecStore.load())
        assertEquals(rules, RecStore.loadRules())
    }

    @Test
    fun clearMovesCasesToTrashAndResetEmptiesCasesAndModel() {
        val ui = dataTab()
        ui.press("清空")
        assertEquals(listOf<Any>(), RecStore.load())
        assertEquals(listOf("c1", "c2"), RecStore.loadDeleted().map { it["id"] })

        ui.press("重置")
        assertEquals(2, RecStore.loadRaw().size)   // one tap only arms it
        ui.tapExact("真的要重置？")
        assertEquals(listOf<Any>(), RecStore.loadRaw())
        assertEquals(listOf("", "", ""), listOf("llm.base", "llm.model", "llm.key").map { sp.getString(it, null) })
        assertTrue(ui.texts().contains("✓ 已重置：模型配置、卦例本都清空了"))
    }

    @Test
    fun aChangeIsBackedUpAndAFreshStartOffersTheRestore() {
        val ui = dataTab()
        ui.press("清空")
        ui.idle(3500)   // the backup waits 3 s for more changes
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val (id, name, path) = app.contentResolver.query(downloads, arrayOf("_id", "_display_name", "relative_path"), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getLong(0), c.getString(1), c.getString(2)) else null }.toList()
        }.single()
        assertEquals("卦台备份.json" to "Download/道家小六壬", name to path.trimEnd('/'))
        val backup = app.contentResolver.openInputStream(ContentUris.withAppendedId(downloads, id))!!.reader().readText()
        val saved = JSONObject(backup).getJSONObject("data").getString("xlr-cases")
        assertFalse(backup, "sk-1" in backup)   // the public file keeps no API key
        assertEquals(listOf("c1", "c2"), parseRows(saved).filter { !it["deleted"].isNullOrEmpty() }.map { it["id"] })

        dataTab(withData = false)   // a fresh start with no cases; the restore check runs 1.6 s in
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.contains("· 卦例 2 条"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ui.idle(100)   // the app restarts 250 ms later
        assertEquals(saved, sp.getString("xlr-cases", null))
        assertEquals(listOf("m1", null), listOf("llm.model", "llm.key").map { sp.getString(it, null) })
        assertEquals(cases.map { it["id"] }, RecStore.loadDeleted().map { it["id"] })
    }
}
