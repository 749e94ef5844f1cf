package com.torsatra.k

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE)

    /** Splash → entry → YI card; the guide shows on the first run only; back twice exits. */
    @Test
    fun startsWithGuideOnceAndBackTwiceExits() {
        val firstStart = startApp()
        val first = firstStart.get()
        var ui = Ui(first.window.decorView)
        ui.idle(3000)
        assertTrue(ui.texts().toString(), "点击进入" in ui.texts())
        // The ask card's field takes input only once the splash has handed over to it.
        fun askFieldOn() = ui.nodes().any { (_, n) -> SemanticsActions.SetText in n.config }
        assertFalse(askFieldOn())
        ui.enter()
        ui.idle(500)
        assertFalse("点击进入" in ui.texts())
        assertTrue(askFieldOn())
        assertTrue("问具体的事。例如「我这次面试能过吗」" in ui.texts())
        assertTrue("先配一个模型" in ui.texts())
        ui.tap("跳过")
        ui.idle(600)
        assertFalse("先配一个模型" in ui.texts())
        assertNotNull(prefs().getString("xlr-onboarded-2", null))

        val second = launchApp()
        // The first one ends after the second has started: the host keeps the live one.
        firstStart.pause().stop().destroy()
        assertSame(second, LlmHost.activity)
        ui = Ui(second.window.decorView)
        ui.idle(3000)
        ui.enter()
        ui.idle(1000)
        assertFalse("跳过" in ui.texts())

        // Nothing open: the first press asks, a press after 2.2 s asks again, one within exits.
        second.onBackPressed()
        ui.idle(300)
        assertTrue(ui.texts().toString(), "再按一下退出" in ui.texts())
        ui.idle(2500)
        second.onBackPressed()
        ui.idle(300)
        assertFalse(second.isFinishing)
        second.onBackPressed()
        ui.idle(100)
        assertTrue(second.isFinishing)
    }

    /** A drag that starts while the last one's spring-back still runs stays where the finger holds it. */
    @Test
    fun aDragDuringTheSpringBackIsNotUndoneByIt() {
        val activity = launchApp()
        val ui = Ui(activity.window.decorView).enterApp()
        val root = activity.window.decorView
        val x0 = ui.laidOut().boundsOf("时间取数").left
        // YI to the left with nothing cast: the page gives a little and springs back on release
        fun drag(steps: Int): Long {
            val down = SystemClock.uptimeMillis()
            touch(root, down, MotionEvent.ACTION_DOWN, 250f, 150f)
            for (i in 1..steps) { ui.idle(16); touch(root, down, MotionEvent.ACTION_MOVE, 250f - 10f * i, 150f) }
            return down
        }
        touch(root, drag(10), MotionEvent.ACTION_UP, 150f, 150f)
        val down = drag(6)
        ui.idle(16)
        val held = ui.boundsOf("时间取数").left
        assertTrue("$x0 $held", held < x0 - 1f)
        ui.idle(700)
        assertEquals(held, ui.boundsOf("时间取数").left, 0.5f)
        touch(root, down, MotionEvent.ACTION_UP, 190f, 150f)
    }
}
