/*
 * Drives Settings › 大模型 through the real UI and then checks what LlmStore holds. Each test opens
 * the model editor through the first-run guide. It presses controls by their visible text and
 * waits with until for results that come back from a ModelEndpoint. The first test pulls, tests
 * and saves against a running endpoint. The second needs no endpoint: it adds, saves, selects and
 * deletes a custom entry, then clears the configuration.
 */
package com.torsatra.k

import com.torsatra.k.pages.LlmCfg
import com.torsatra.k.pages.LlmStore
import com.torsatra.k.stub.ModelEndpoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Settings › 大模型: presets, pulling the model list, test, save, custom entries, clear. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ModelSettingsTest {
    /**
     * Only set by a test that starts an endpoint, so stop can shut it down after that test. It
     * stays null otherwise.
     */
    private var endpoint: ModelEndpoint? = null

    @After fun stop() { endpoint?.stop() }

    /** Starts the app and opens settings from the first-run guide (去配置), with the model editor open. */
    private fun openModelSettings(): Ui {
        val activity = launchApp()
        val ui = Ui(activity.window.decorView)
        ui.enterApp(skipGuide = false)
        var n = 0
        // Taps 下一步 until 去配置 shows. The count n caps this at ten taps, so a guide that never
        // reaches 去配置 can't loop forever.
        while (!ui.texts().contains("去配置") && n++ < 10) { ui.tap("下一步"); ui.idle(400) }
        ui.tapExact("去配置")
        ui.idle(800)
        ui.tap("修改")
        ui.idle(600)
        return ui
    }

    /**
     * Every press reveals the text before tapping it, so controls lower in the scrolling editor
     * can be reached.
     */
    private fun Ui.press(text: String) { reveal(text); tapExact(text) }

    @Test
    fun presetPullTestSaveGivesExactlyWhatWasEntered() {
        val ep = ModelEndpoint(listOf("stand-in-chat", "stand-in-reasoner"), "good-key").start()
        endpoint = ep
        val ui = openModelSettings()
        ui.press("OpenAI")
        ui.typeNear("接口地址（Base URL）", ep.base)
        ui.press("sk-...")   // the masked key box opens the real field
        ui.typeNear("API Key　必填", "good-key")
        ui.press("拉取可用模型")
        // The model list arrives from the endpoint after the press, so the test waits for the
        // result line before checking that exactly the endpoint's two models are listed.
        ui.until { ui.texts().any { it.startsWith("从服务商拉到") } }
        assertTrue(ui.texts().toString(), ui.texts().contains("从服务商拉到 2 个模型"))
        assertTrue(ui.texts().containsAll(listOf("stand-in-chat", "stand-in-reasoner")))
        ui.press("stand-in-reasoner")
        ui.press("测试连接")
        ui.until { ui.texts().any { it.startsWith("连接成功") || it.startsWith("测试失败") || it.startsWith("无法连接") } }
        assertTrue(ui.texts().toString(), ui.texts().any { it.startsWith("连接成功 · stand-in-reasoner") })
        ui.press("保存")
        assertTrue(ui.texts().contains("已保存"))
        // The stored LlmCfg must hold exactly the typed base, the chosen model and the typed key,
        // next to the fixed remaining values.
        assertEquals(LlmCfg("direct", ep.base, "stand-in-reasoner", "good-key", 0.5, "http://127.0.0.1:8788"), LlmStore.load())
    }

    @Test
    fun customEntryWithoutKeyIsAddedSavedSelectedDeletedThenClear() {
        val ui = openModelSettings()
        ui.press("+ 添加自定义")
        ui.typeNear("给它起个名字", "公司网关")
        ui.press("添加")
        // The new entry must be the only custom one. Its k is kept so the test can look up its
        // service again after deleting it.
        val k = LlmStore.customs().single()["k"].orEmpty()
        ui.typeNear("接口地址（Base URL）", "https://gw.example.com/v1")
        // The model field's label depends on what the editor currently shows, so the text to type
        // near is chosen at run time.
        ui.typeNear(if (ui.texts().contains("选中的模型")) "选中的模型" else "输入几个字过滤", "gw-chat")
        ui.press("测试连接")
        assertTrue(ui.texts().contains("还没填 API Key。"))
        ui.press("保存")
        assertTrue(ui.texts().contains("已保存，但还没填 API Key。"))
        assertEquals("https://gw.example.com/v1", LlmStore.svcOf(k)?.get("base"))
        assertEquals("gw-chat", LlmStore.load().model)

        ui.press("DeepSeek")
        ui.press("公司网关")
        assertTrue(ui.texts().contains("https://gw.example.com/v1"))
        ui.press("×")
        ui.press("删除")
        assertTrue(ui.texts().contains("已删除「公司网关」"))
        assertTrue(LlmStore.customs().isEmpty() && LlmStore.svcOf(k) == null)

        ui.press("清空配置")
        val c = LlmStore.load()
        // After clearing, base, model and key are all empty strings.
        assertEquals(listOf("", "", ""), listOf(c.base, c.model, c.key))
    }
}
