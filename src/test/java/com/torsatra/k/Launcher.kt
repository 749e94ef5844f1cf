package com.torsatra.k

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app in Robolectric, as a person would use it. Not one of the tests (its name
 * does not end in Test); README: `bash start.sh "enter|tap:跳过"`.
 * Steps come from -Dsteps, separated by '|': enter (the splash button), tap:TEXT, xy:X,Y (px), type:TEXT (into the focused field),
 * wait:MS. After each step it prints the texts on screen; at the end it writes -Dshot (PNG).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val activity = launchApp()
        val ui = Ui(activity.window.decorView)
        ui.idle(System.getProperty("settle")?.toLong() ?: 3000)
        println("== start\n" + ui.texts().joinToString("\n"))
        for (step in System.getProperty("steps").orEmpty().split('|').filter { it.isNotBlank() }) {
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> ui.tap(arg)
                "enter" -> ui.enter()
                "type" -> ui.type(arg)
                "xy" -> arg.split(',').map { it.trim().toFloat() }.let { (x, y) -> ui.tapAt(activity.window.decorView, x, y) }
                "wait" -> ui.idle(arg.toLong())
                else -> error("unknown step $step")
            }
            ui.idle(500)
            println("== $step\n" + ui.texts().joinToString("\n"))
        }
        ui.shoot(File(System.getProperty("shot") ?: "target/screen.png"))
    }
}
