package com.torsatra.k

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.torsatra.k.pages.Platform
import com.torsatra.k.pages.RecallScreen
import com.torsatra.k.pages.Session
import com.torsatra.k.recall.RecallAtmosphereView
import com.torsatra.k.recall.RecallSeasonalView
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystem

/**
 * The app reads the time through kotlinx-datetime's Clock.System (java.time underneath), which
 * Robolectric does not fake; this shadow points it at Robolectric's wall clock, which
 * SystemClock.setCurrentTimeMillis sets and the looper advances.
 */
@Implements(className = "kotlinx.datetime.Clock\$System", isInAndroidSdk = false)
class ShadowKotlinClock {
    @Implementation
    fun now(): Instant = Instant.fromEpochMilliseconds(ShadowSystem.currentTimeMillis())
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowKotlinClock::class], instrumentedPackages = ["kotlinx.datetime.Clock"])
abstract class RecallCases {
    private val zone = TimeZone.currentSystemDefault()

    // The app's objects outlive one test in this JVM; each test starts as a fresh process would.
    @Before fun fresh() { Session.settingsOpen = false; Session.recordsOpen = false; Session.recProg = 0f; RecallScreen.back() }

    private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int = 0) {
        SystemClock.setCurrentTimeMillis(LocalDateTime(y, mo, d, h, mi).toInstant(zone).toEpochMilliseconds())
    }

    /** Cases as RecStore writes them: [day, category, note]. */
    private fun seed(vararg cases: Triple<String, String, String>) {
        val rows = cases.mapIndexed { i, (t, cat, note) ->
            """{"id":"c$i","t":"$t 10:00","q":"问$i","bg":"","gua":"大安 · 留连 · 速喜　巳时","cat":"$cat","catKey":"general","zi":"6","src":"","duanci":"","ans":"","fb":"","note":"$note","rv":"","rvWhy":"","rvAt":""}"""
        }
        prefs().edit().putString("xlr-cases", rows.joinToString(",", "[", "]")).commit()
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE)

    private var app: ActivityController<MainActivity>? = null

    // Each test's activity ends as a process would, so its composition leaves the shared objects.
    @After fun end() { app?.pause()?.stop()?.destroy() }

    private fun start(): Pair<MainActivity, Ui> {
        val activity = startApp().also { app = it }.get()
        return activity to Ui(activity.window.decorView).enterApp()
    }

    private fun Ui.press(text: String) {
        tapNow(text)
        idle(800)
    }

    /** Records button (top left) › 设置 › 关于. */
    private fun openAbout(activity: MainActivity, ui: Ui) {
        ui.tapAt(activity.window.decorView, 36f, 66f)
        ui.idle(800)
        ui.press("设置")
        ui.press("关于")
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun aboutOpensRecallCountingTheWeekAndTheMonth() {
        at(2026, 12, 16, 12)
        seed(
            Triple("2026-12-14", "感情", "复合了"),
            Triple("2026-12-15", "感情", ""),
            Triple("2026-12-16", "财运", ""),
            Triple("2026-12-02", "财运", "赚了"),
        )
        val (activity, ui) = start()
        openAbout(activity, ui)
        ui.press("开始回观")
        var texts = ui.texts()
        assertTrue(texts.toString(), "2026 年 12 月 14 日 至 2026 年 12 月 20 日" in texts)
        assertTrue("3" in texts)
        // 事类: 感情 2, 财运 1; 实际情况: 1 noted, 2 not
        ui.press("事类")
        texts = ui.texts()
        assertEquals(listOf("感情", "2", "财运", "1"), texts.dropWhile { it != "感情" }.take(4))
        ui.press("实际情况")
        texts = ui.texts()
        assertEquals(listOf("1", "已记", "2", "未记"), texts.dropWhile { it != "实际情况" }.drop(1).take(4))
        ui.press("本月")
        texts = ui.texts()
        assertTrue(texts.toString(), "2026 年 12 月 1 日 至 2026 年 12 月 31 日" in texts)
        assertTrue("4" in texts)
        // the month's sky: the native atmosphere (API 33+) and the seasonal view of its solar term
        ui.laidOut()
        val natives = views(activity.window.decorView)
        assertTrue(natives.any { it is RecallAtmosphereView } && natives.any { it is RecallSeasonalView })
    }

    fun bannerOffersLastWeekOnceAndOpensIt() {
        // Monday morning: last week (ending Sunday the 20th) is in its window and has cases
        at(2026, 12, 21, 9)
        seed(Triple("2026-12-15", "感情", ""), Triple("2026-12-19", "财运", "成了"))
        val (activity, ui) = start()
        ui.idle(500)
        assertTrue(ui.texts().toString(), "上周回观" in ui.texts())
        assertTrue("12 月 14–20 日 · 2 则卦例" in ui.texts())
        ui.press("上周回观")
        val texts = ui.texts()
        assertTrue(texts.toString(), "上周" in texts && "2026 年 12 月 14 日 至 2026 年 12 月 20 日" in texts)
        assertEquals("2026-12-20", prefs().getString("recall.reminder.week.shown", null))
        ui.tapAt(activity.window.decorView, 39f, 66f)
        ui.idle(1000)
        // back in the foreground later: the same period is not offered again
        app!!.pause().resume()
        ui.idle(31_000)
        assertFalse(ui.texts().toString(), ui.texts().any { "回观" in it && "周" in it })
    }

    fun systemNotificationsAskPermissionThenScheduleTheReminder() {
        at(2026, 12, 22, 12)
        val (activity, ui) = start()
        openAbout(activity, ui)
        ui.laidOut()
        val row = ui.boundsOf("回观系统通知")
        ui.tapAt(activity.window.decorView, row.right + 24f, row.center.y)
        assertEquals(8041, shadowOf(activity).lastRequestedPermission.requestCode)
        assertFalse(RecallSystemReminder.isActive(activity))
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(8041, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        ui.idle()
        assertTrue(RecallSystemReminder.isActive(activity) && Platform.recallSystemNotifications)
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // the next 21:00 on a period's last day: Sunday the 27th
        assertEquals(LocalDateTime(2026, 12, 27, 21, 0).toInstant(zone).toEpochMilliseconds(), alarm.triggerAtTime)
    }
}

// One class a case: surefire gives each class a fresh JVM, as each case needs a fresh process.
class RecallTest : RecallCases() { @Test fun about() = aboutOpensRecallCountingTheWeekAndTheMonth() }
class RecallBannerTest : RecallCases() { @Test fun banner() = bannerOffersLastWeekOnceAndOpensIt() }
class RecallReminderTest : RecallCases() { @Test fun reminder() = systemNotificationsAskPermissionThenScheduleTheReminder() }
