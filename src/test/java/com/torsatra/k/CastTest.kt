package com.torsatra.k

import android.content.Context
import com.torsatra.k.judge.castByClock
import com.torsatra.k.pages.Session
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 5: a question cast on YI (clock / numbers / date) ends on GUA and in "xlr-cases". */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    private lateinit var activity: MainActivity
    private lateinit var ui: Ui

    /** Starts the app past the splash and the guide, with a question typed in. */
    private fun startWith(question: String) {
        activity = launchApp()
        ui = Ui(activity.window.decorView).enterApp()
        ui.type(question)
        ui.idle(300)
    }

    private fun records() = JSONArray(
        activity.getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE).getString("xlr-cases", null) ?: "[]"
    )

    /** The round go button (a glyph) and, 8 dp to its left, the round + that opens the detail fold. */
    private fun tapGo(detail: Boolean = false) {
        ui.laidOut()
        val r = Session.sendRect!!
        val dp = activity.resources.displayMetrics.density
        ui.tapRoot(activity.window.decorView, r[0] + r[2] / 2f - if (detail) r[2] / 2f + 26f * dp else 0f, r[1] + r[3] / 2f)
        ui.idle(600)
        if (!detail) ui.waitFor("看卦辞", 15000)
    }

    /** GUA's head line: the three palaces with dots between, then the hour. */
    private fun guaLine(): List<String> {
        val t = ui.laidOut().texts()
        assertTrue(t.toString(), "看卦辞" in t)
        val i = t.indices.first { t[it + 1] == "·" && t[it + 3] == "·" }
        return t.subList(i, i + 6)
    }

    private fun assertOnGua(g: List<String>, zi: String) = assertEquals(listOf(g[0], "·", g[1], "·", g[2], zi), guaLine())

    /** Opens the bottom-sheet picker from the pill showing [pill] and picks the row [row]. */
    private fun pick(pill: String, row: String) {
        ui.tapNow(pill); ui.idle(400)
        ui.tapExact(row); ui.idle(400)
    }

    @Test
    fun clockCastShowsTheClockPalaces() {
        startWith("这次面试能过吗")
        ui.tapNow("时间取数")
        val before = castByClock(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()))
        tapGo()
        val after = castByClock(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()))
        val c = if (guaLine() == listOf(before.g[0], "·", before.g[1], "·", before.g[2], before.ziName + "时")) before else after
        assertOnGua(c.g, c.ziName + "时")
        assertTrue("这次面试能过吗" in ui.laidOut().texts())
        assertEquals(1, records().length())
        assertEquals("${c.g.joinToString(" · ")}\u3000${c.ziName}时", records().getJSONObject(0).getString("gua"))
    }

    @Test
    fun reportedNumbersOneTwoThree() {
        startWith("下周搬家顺利吗")
        ui.tapNow("报数")
        ui.idle(500); ui.laidOut()
        ui.tapExact("+", 0)                            // steppers: 1
        ui.tapExact("+", 1); ui.tapExact("+", 1)        // 2
        
        ui.tapExact("—", 0); ui.type("3")               // the two-digit field: 3
        assertEquals(listOf("1", "2", "3"), Session.nums())
        tapGo()
        assertOnGua(listOf("大安", "留连", "赤口"), Session.cast!!.ziName + "时")
        assertEquals(1, records().length())
        assertTrue(records().getJSONObject(0).getString("src").startsWith("报数 1 / 2 / 3"))
    }

    @Test
    fun dateCastReadsTheLunarDate() {
        startWith("那天的比赛能赢吗")
        ui.tapNow("月日时")
        tapGo(detail = true)
        // 2022-02-01 is lunar 1/1; with 卯时 (4) the walk is 1, 1, 4
        pick(" 年", "2022 年")
        pick(" 月", "2 月")
        pick(" 日", "1 日")
        pick(ui.laidOut().texts().first { it.length == 2 && it.endsWith("时") }, "卯时 · 5–7 点")
        tapGo()
        assertOnGua(listOf("大安", "大安", "赤口"), "卯时")
        assertTrue(ui.laidOut().texts().toString(), "1 月1 日" in ui.laidOut().texts())
        assertEquals(1, records().length())
    }

    @Test
    fun shortQuestionAndBlankNumberAreRefused() {
        startWith("问卦")
        tapGo()
        assertTrue(ui.laidOut().texts().toString(), "问题太短了——「问什么，卦就答什么」，请写具体一点。" in ui.laidOut().texts())
        ui.type("明天的考试能过吗")
        ui.tapNow("报数")
        ui.idle(500); ui.laidOut()
        ui.tapExact("+", 0); ui.tapExact("+", 1)
        tapGo()
        assertTrue(ui.laidOut().texts().toString(), "三个数都要报。" in ui.laidOut().texts())
        assertTrue("看卦辞" !in ui.laidOut().texts())
        assertEquals(0, records().length())
    }
}
