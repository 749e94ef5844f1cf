/*
 * Exercises the records drawer against records seeded straight into the app's prefs under
 * xlr-cases before launch. Each test seeds, launches, enters the app and opens the drawer. It then
 * taps by text or by position and checks both the screen and the stored JSON. The stored JSON
 * shows each action's effect immediately: a feedback, a note, the deleted mark, a review rule or a
 * follow-up thread. One test checks that a scroll drifting sideways leaves the page in place. The
 * review test runs against a ModelEndpoint that the test itself starts and stops.
 */
package com.torsatra.k

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import com.torsatra.k.pages.RecDrawer
import com.torsatra.k.pages.Session
import com.torsatra.k.stub.ModelEndpoint
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 11: the records drawer, a record's detail, the trash, the review and the follow-up. */
@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    private lateinit var activity: MainActivity
    private lateinit var ui: Ui
    /**
     * A getter, so it fetches the current application's prefs each time it is read rather than
     * holding one instance.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE)

    /**
     * Builds a record with every stored field. Because the map + extra replaces matching keys,
     * extra can override defaults such as fb or ans.
     */
    private fun rec(id: String, t: String, q: String, extra: Map<String, String> = emptyMap()) = JSONObject(
        mapOf("id" to id, "t" to t, "q" to q, "bg" to "", "gua" to "大安 · 留连 · 赤口\u3000午时", "cat" to "通用",
            "catKey" to "general", "zi" to "7", "src" to "报数 1 / 2 / 3，午时", "duanci" to "", "ans" to "", "fb" to "",
            "note" to "", "rv" to "", "rvWhy" to "", "rvAt" to "") + extra
    )

    /** Seeds the records (as the app stores them), starts the app and opens the drawer (the top bar's first button). */
    private fun openDrawerWith(vararg recs: JSONObject) {
        // Written before launchApp, so the app finds these records when it starts.
        prefs.edit().putString("xlr-cases", JSONArray(recs.toList()).toString()).commit()
        RecDrawer.leaveTrash()   // not in Session: launchApp's fresh start leaves it
        activity = launchApp()
        ui = Ui(activity.window.decorView).enterApp()
        val dp = activity.resources.displayMetrics.density
        // tapRoot takes pixels, so the 36×66 dp position is scaled by density. At density 2 it
        // becomes 72,132 px.
        ui.tapRoot(activity.window.decorView, 36f * dp, 66f * dp)
        ui.idle(500)
    }

    private fun stored() = JSONArray(prefs.getString("xlr-cases", null) ?: "[]")

    @Test
    fun drawerListsNewestFirstAndSearchNarrows() {
        openDrawerWith(rec("c1", "2024-03-20 09:00", "上周的合同能签下来吗"), rec("c2", "2024-03-21 10:00", "这次搬家顺利吗"))
        val t = ui.laidOut().texts()
        // Newest first: each date comes before its question, and the 03-21 record comes before the
        // 03-20 one.
        assertTrue(t.toString(), t.indexOf("2024-03-21") < t.indexOf("这次搬家顺利吗"))
        assertTrue(t.toString(), t.indexOf("这次搬家顺利吗") < t.indexOf("2024-03-20"))
        assertTrue(t.toString(), t.indexOf("2024-03-20") < t.indexOf("上周的合同能签下来吗"))
        ui.tapNow("搜索卦例内容")
        ui.type("合同")
        assertTrue(ui.laidOut().texts().toString(), "上周的合同能签下来吗" in ui.laidOut().texts())
        assertFalse("这次搬家顺利吗" in ui.laidOut().texts())
    }

    @Test
    fun aScrollDriftingSidewaysStaysOnTheRecordsPage() {
        // Thirty records, timed 09:00 to 09:29, make the list long enough to scroll.
        openDrawerWith(*Array(30) { rec("c$it", "2024-03-20 09:%02d".format(it), "第${it}问：能成吗") })
        ui.idle(800)   // the drawer slides in
        val x0 = ui.laidOut().boundsOf("：能成吗").left
        // the finger scrolls the list up 300 px, drifting 45 px to the left, and is still down
        val root = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        touch(root, down, MotionEvent.ACTION_DOWN, 130f, 450f)
        // Fifteen moves share one downTime. Each move is 3 px left and 20 px up, 45 px and 300 px
        // in total. The 16 ms idles between them pace the moves like frames.
        for (i in 1..15) { ui.idle(16); touch(root, down, MotionEvent.ACTION_MOVE, 130f - 3f * i, 450f - 20f * i) }
        ui.idle(16)
        // The row's left edge must stay within 0.5 px of where it was, so the drift must not move
        // the page sideways.
        assertEquals(x0, ui.boundsOf("：能成吗").left, 0.5f)
        // The finger lifts where the last move left it: 130−45 = 85 and 450−300 = 150.
        touch(root, down, MotionEvent.ACTION_UP, 85f, 150f)
    }

    @Test
    fun missedThenNoteThenTrashRestoreAndPurge() {
        openDrawerWith(rec("c1", "2024-03-20 09:00", "上周的合同能签下来吗"))
        ui.tapNow("上周的合同能签下来吗")
        ui.tapNow("没应验")
        ui.tapNow("实际结果如何")
        ui.type("没签成")
        // 没应验 stores fb 错, and the typed note is saved straight away.
        assertEquals("错", stored().getJSONObject(0).getString("fb"))
        assertEquals("没签成", stored().getJSONObject(0).getString("note"))
        // 删掉这则 → 回收站 → 还原
        ui.tapNow("删掉这则")
        // Deleting keeps the record and marks it with a non-empty deleted field. 还原 then removes
        // that field.
        assertTrue(stored().getJSONObject(0).optString("deleted").isNotEmpty())
        ui.tapNow("回收站 · 1 则"); ui.idle(400)
        ui.tapNow("还原")
        assertFalse(stored().getJSONObject(0).has("deleted"))
        activity.onBackPressed(); ui.idle(400)
        assertTrue(ui.laidOut().texts().toString(), "上周的合同能签下来吗" in ui.laidOut().texts())
        // once more, and then 彻底删除 through the row's ⋮ menu
        ui.tapNow("上周的合同能签下来吗")
        ui.tapNow("删掉这则")
        ui.tapNow("回收站 · 1 则"); ui.idle(400)
        val b = ui.laidOut().boundsOf("还原")
        val dp = activity.resources.displayMetrics.density
        // The row's ⋮ button is hit about 30 dp to the right of 还原's right edge, on the same line.
        ui.tapRoot(activity.window.decorView, b.right + 30f * dp, b.center.y)
        ui.tapNow("彻底删除…")
        ui.tapNow("确认彻底删除")
        // 彻底删除 removes the record from storage entirely.
        assertEquals(0, stored().length())
    }

    @Test
    fun reviewWritesARuleAndFollowUpJoinsTheThread() {
        val model = ModelEndpoint(listOf("m1"), "k1").start()
        try {
            // The model settings go into prefs before launch, so the app starts with a model
            // configured.
            prefs.edit().putString("llm.base", model.base).putString("llm.model", "m1").putString("llm.key", "k1").commit()
            // The record is already marked 错 with a note, so opening it starts the review without
            // a tap.
            openDrawerWith(rec("c1", "2024-03-20 09:00", "上周的合同能签下来吗",
                mapOf("fb" to "错", "note" to "没签成", "ans" to "model", "duanci" to "能签，但要等。")))
            ui.tapNow("上周的合同能签下来吗")
            // 没应验 with a model set: the review runs by itself and streams in (复盘进行中 may pass between two looks)
            assertTrue(ui.laidOut().texts().toString(), ui.waitFor("写入准则", 20000))
            val rule = stored().getJSONObject(0).getString("rvRule")
            assertTrue(rule.isNotEmpty())
            ui.reveal("写入准则"); ui.tapExact("写入准则"); ui.idle(600)
            // 写入准则 stores the review's rvRule as the first entry of xlr-rules.
            assertEquals(rule, JSONArray(prefs.getString("xlr-rules", "[]")).getJSONObject(0).getString("rule"))
            assertTrue(ui.laidOut().texts().toString(), rule in ui.laidOut().texts())
            // back on the records page, a follow-up in the detail
            ui.tapExact("卦例"); ui.idle(400)
            ui.reveal("接着问一句…"); ui.tapExact("接着问一句…")
            ui.type("那下个月再谈呢")
            ui.reveal("发送"); ui.tapExact("发送")
            ui.until(10000) { stored().getJSONObject(0).optString("thread").isNotEmpty() }
            val thread = stored().getJSONObject(0).getString("thread").split("\u0001")
            assertEquals("那下个月再谈呢", thread[0])
            assertTrue(thread[1].isNotBlank())
            assertTrue(ui.laidOut().texts().toString(), ui.waitFor("追问（1）", 10000))
        } finally {
            // The endpoint is stopped in finally, so a failed assertion doesn't leave it running.
            model.stop()
        }
    }
}
