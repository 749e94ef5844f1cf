package com.torsatra.k

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import com.torsatra.k.fog.RealtimeFogView
import com.torsatra.k.pages.SKINS
import com.torsatra.k.pages.Skin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE)

    private fun start(): Pair<MainActivity, Ui> {
        val activity = launchApp()
        return activity to Ui(activity.window.decorView).enterApp()
    }

    /** The page colour the host container carries (MainActivity's setPageBg). */
    private fun pageBg(activity: MainActivity) =
        (activity.findViewById<ViewGroup>(R.id.hr_container)!!.background as ColorDrawable).color

    private fun skinBg(key: String) = SKINS.first { it.key == key }.bg.let {
        Color.rgb((it.red * 255f).toInt(), (it.green * 255f).toInt(), (it.blue * 255f).toInt())
    }

    /**
     * Taps a top bar glyph button (TopBar: a 40 dp row 46 dp down): [n] = 0 day/night, 1 skin menu
     * (43 dp each, 16 dp from the right edge), -1 the records button (40 dp, 16 dp from the left).
     */
    private fun topBar(activity: MainActivity, ui: Ui, n: Int) {
        val root = activity.window.decorView
        val dp = root.resources.displayMetrics.density
        val x = if (n < 0) 36f * dp else root.width - (16f + 43f * n + 21.5f) * dp
        ui.tapAt(root, x, 66f * dp)
        ui.idle(600)
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun skinMenuChoiceAndDayNightStay() {
        var (activity, ui) = start()
        topBar(activity, ui, 1)
        assertTrue(ui.texts().toString(), "主题" in ui.texts())
        ui.tap("青瓷")
        ui.idle(600)
        assertFalse("主题" in ui.texts())
        assertEquals(skinBg("qing"), pageBg(activity))
        assertEquals("qing", prefs().getString("K_SKIN", null))

        activity = launchApp().also { ui = Ui(it.window.decorView) }
        ui.idle(3000)
        assertEquals(skinBg("qing"), pageBg(activity))
        ui.enter()

        topBar(activity, ui, 0)
        assertEquals(skinBg("hei"), pageBg(activity))
        topBar(activity, ui, 0)
        assertEquals(skinBg("qing"), pageBg(activity))
    }

    @Test
    fun fogLevelTwoShowsRealtimeFog() {
        val (activity, ui) = start()
        ui.openSettings("外观")
        ui.reveal("实时流雾"); ui.tapExact("实时流雾")
        ui.idle(1500)
        val fog = views(activity.window.decorView).filterIsInstance<RealtimeFogView>().single()
        assertTrue(fog.isShown)
        val surface = fog.getChildAt(0)
        val skin = surface.javaClass.getDeclaredField("skinKey").apply { isAccessible = true }.get(surface)
        assertEquals(Skin.cur, skin)
        assertEquals("2", prefs().getString("K_FOG_LEVEL", null))
    }

    @Test
    fun faqOpensOneAnswerAtATime() {
        val (_, ui) = start()
        ui.openSettings("常见问题")
        ui.tap("不知道去哪里拿 API Key"); ui.idle(400)
        assertTrue(ui.texts().toString(), ui.texts().any { it.startsWith("设置 → 第 3 步") })
        ui.tap("粘了 Key 还是说不对"); ui.idle(400)
        assertTrue(ui.texts().any { it.startsWith("检查前后有没有多出空格") })
        assertFalse(ui.texts().any { it.startsWith("设置 → 第 3 步") })
    }
}
