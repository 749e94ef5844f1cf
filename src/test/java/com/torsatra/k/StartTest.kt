package com.torsatra.k

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
        val first = launchApp()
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
}
