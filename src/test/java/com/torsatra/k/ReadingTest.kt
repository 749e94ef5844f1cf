package com.torsatra.k

import com.torsatra.k.pages.RecStore
import com.torsatra.k.pages.Session
import com.torsatra.k.stub.ModelEndpoint
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** JIE: the quick reading, the model's reading (streamed from the endpoint stand-in), follow-ups, and what goes wrong. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadingTest {
    private var endpoint: ModelEndpoint? = null

    @After fun stop() { endpoint?.stop() }

    /** Starts the app, casts [q] on YI and goes on from GUA to JIE. */
    private fun castToJie(q: String = "明天的面试能过吗"): Ui {
        val activity = launchApp()
        val ui = Ui(activity.window.decorView)
        ui.enterApp()
        ui.type(q)
        val send = Session.sendRect!!   // where YI's send button last laid itself out
        val yi = ui.nodes().first { (_, n) -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "报数" } }.first
        ui.tapAt(yi.view, send[0] + send[2] / 2, send[1] + send[3] / 2)
        ui.until { ui.texts().contains("看卦辞") }   // the cast plays in 16 ms steps, each waiting for a frame
        ui.tapExact("看卦辞")
        ui.idle(1000)
        return ui
    }

    private fun record() = RecStore.loadRaw().first { it["id"] == Session.recId }

    private fun modelAt(key: String) {
        val ep = ModelEndpoint(listOf("stand-in-chat"), "good-key").start()
        endpoint = ep
        // as saved settings (the app's store hooks exist only once it runs)
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(LlmHost.SP_NAME, 0).edit()
            .putString("llm.base", ep.base).putString("llm.model", "stand-in-chat").putString("llm.key", key).commit()
    }

    @Test
    fun quickReadingIsShownAndKeptAndNoModelSaysWhatIsMissing() {
        val ui = castToJie()
        val duanci = record()["duanci"].orEmpty()
        assertTrue(duanci.isNotBlank())
        assertTrue(ui.texts().contains("本机速断 · 未用模型"))
        // shown bold without the marks, the conclusion and its （…） as two texts
        val firstLine = duanci.lines().first { it.isNotBlank() }.trim().replace("**", "").substringBefore("（")
        ui.until { ui.texts().any { firstLine.take(6) in it } }
        assertTrue(ui.texts().toString(), ui.texts().any { firstLine.take(6) in it })

        ui.tapExact("让模型解卦")
        assertTrue(ui.texts().toString(), ui.texts().contains("还没填 API Key。"))
        assertTrue(Session.settingsOpen)
        assertEquals(duanci, record()["duanci"])
    }

    @Test
    fun modelReadingStreamsIntoScreenAndRecordThenFollowUpAnswers() {
        modelAt("good-key")
        val ui = castToJie()
        ui.tapExact("让模型解卦")
        ui.until { record()["ans"] == "model" }
        val duanci = record()["duanci"].orEmpty()
        assertTrue(duanci + ui.texts(), duanci.contains("stand-in-chat 就「请按格式解这一卦："))
        ui.idle(500)
        assertTrue(ui.texts().any { it.startsWith("模型 stand-in-chat · 用时") })
        assertTrue(ui.texts().any { "stand-in-chat 就「请按格式解这一卦：" in it })

        ui.reveal("接着问一句…")
        ui.typeNear("接着问一句…", "那第二轮呢")
        ui.tapExact("发送")
        ui.until { record()["thread"].orEmpty().isNotEmpty() }
        val (q, a) = record()["thread"].orEmpty().split("\u0001")
        assertEquals("那第二轮呢", q)
        assertTrue(a, a.contains("stand-in-chat 就「这是同一卦的追问"))
        ui.idle(500)
        assertTrue(ui.texts().contains(a))
    }

    @Test
    fun endpointErrorShowsAsTheErrorLine() {
        modelAt("wrong-key")
        val ui = castToJie()
        ui.tapExact("让模型解卦")
        ui.until { !Session.askBusy }
        ui.idle(300)
        assertTrue(ui.texts().toString(), ui.texts().contains("HTTP 401 · invalid api key"))
        assertEquals("", record()["ans"])
    }
}
