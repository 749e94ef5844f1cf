package com.torsatra.k

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: runs the app in Robolectric, as a person would use it. Not one of the tests (its name
 * does not end in Test); README: `bash start.sh "enter|tap:跳过"`.
 * Steps come from -Dsteps, separated by '|': enter (the splash button), tap:TEXT (in a dialog first; the view
 * showing just TEXT, else one containing it), xy:X,Y (px), type:TEXT (into the focused field),
 * wait:MS, file:PATH (answers the system's file picker the app has opened with that file), restart (the app's next
 * launch: prefs and the Downloads store stay), back (the phone's back key). After each step it prints the texts
 * on screen, a dialog's among them; at the end it writes -Dshot (PNG). -Dprefs ("key=value …") is written into
 * the app's prefs before it starts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    /** The views of the dialog showing over the app (the backup's restore offer), if one shows. */
    private fun dialogTexts(v: View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView): List<TextView> = when {
        v == null || !v.isShown -> emptyList()
        v is TextView -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { dialogTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val sp = RuntimeEnvironment.getApplication().getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE)
        System.getProperty("prefs").orEmpty().split(' ').filter { '=' in it }.forEach { sp.edit().putString(it.substringBefore('='), it.substringAfter('=')).commit() }
        var app = startApp()
        fun ui() = Ui(app.get().window.decorView)
        ui().idle(System.getProperty("settle")?.toLong() ?: 3000)
        println("== start\n" + ui().texts().joinToString("\n"))
        for (step in System.getProperty("steps").orEmpty().split('|').filter { it.isNotBlank() }) {
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (verb) {
                    // a dialog's view first, then the app's; the one showing just TEXT (scrolled into view), else one containing it
                    "tap" -> dialogTexts().let { d -> d.firstOrNull { it.text.toString() == arg } ?: d.firstOrNull { arg in it.text } }?.performClick()
                        ?: ui().run { if (arg in texts()) { reveal(arg); tapExact(arg) } else tapNow(arg) }
                    "enter" -> ui().enter()
                    "type" -> ui().type(arg)
                    "xy" -> arg.split(',').map { it.trim().toFloat() }.let { (x, y) -> ui().tapAt(app.get().window.decorView, x, y) }
                    "wait" -> ui().idle(arg.toLong())
                    "file" -> answerPicker(app.get(), File(arg))
                    "restart" -> { app.pause().stop().destroy(); app = startApp() }
                    // the phone's back key, pressed and let go on the activity, as the system delivers it
                    "back" -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { app.get().dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
                    else -> error("unknown step $step")
                }
                ui().idle(500)
            } catch (e: NullPointerException) {
                // the app's activity.recreate() (after 恢复): Robolectric's recreate waits at its end for the new
                // window's first frame, which can't come while frames are paused (launchApp); the new activity is up
                if (e.stackTrace.none { it.methodName == "recreate" }) throw e
            }
            println("== $step\n" + (ui().texts() + dialogTexts().map { it.text.toString() }).joinToString("\n") + if (app.get().isFinishing) "\n(the app has ended: its activity is finishing)" else "")
        }
        // as a phone draws its window: through the hardware renderer (the realtime fog's shader needs it)
        val shot = Bitmap.createBitmap(app.get().window.decorView.width, app.get().window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(app.get().window, shot, {}, Handler(Looper.getMainLooper()))
        File(System.getProperty("shot") ?: "target/screen.png").apply { parentFile?.mkdirs() }.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
