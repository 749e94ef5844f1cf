/*
 * Renders the About section as one lazy-list item: title and version, an entry into the recall
 * screen, a switch for recall system notifications, an optional update block, disclaimer text and
 * data-source links. The update block runs on three MutableState holders supplied by the caller
 * and shared with checkUpdate. The composable reads them and checkUpdate writes them from
 * coroutines on the given scope, so each write recomposes the button label, enabled flag and
 * message. Updating takes two taps: the first checks and stores a found update in ready, and the
 * next one downloads and applies it.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller creates and owns all three state holders; this class only reads and writes them.
 */
class AboutPageContent(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val ready: MutableState<UpdItem?>,
    private val msg: MutableState<String>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // ===== 关于 =====
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                text = "遇问", fontSize = 20f, color = KY_INK, fontWeight = 600,
                lineHeight = 28f
            )
            Text(
                text = "　v${Platform.version ?: "0.1"}",
                fontSize = 12.5f, color = KY_DIM,
                lineHeight = 25f
            )
        }
        Spacer(Modifier.height(10.dp))
        SetSecTitle("回观")
        Text(
            "按周或月回顾本机卦例。", fontSize = 11.5f, color = KY_DIM2,
            lineHeight = 18f
        )
        Spacer(Modifier.height(8.dp))
        SetBtn("开始回观", primary = true) {
            RecallScreen.enterFromAbout()
        }
        Spacer(Modifier.height(6.dp))
        run {

            // The switch shows the value read here. Its callback only forwards the new value to
            // the optional setter, and it does nothing when that setter is null.
            val recallSystemNotifications = Platform.recallSystemNotifications
            Row(
                modifier = Modifier.fillMaxWidth().height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "回观系统通知", Modifier.weight(1f), fontSize = 13f, fontWeight = 500,
                )
                RecallNotificationSwitch(
                    checked = recallSystemNotifications
                ) { enabled ->
                    Platform.setRecallSystemNotifications?.invoke(enabled)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Spacer(Modifier.height(12.dp))

        // When Upd.available is false the whole update block is absent, so checkUpdate cannot be
        // reached from this screen.
        if (Upd.available) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
            Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                Text(
                    "版本更新", fontSize = 13.5f, fontWeight = 500,
                    lineHeight = 22f,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Busy is checked before ready, so a running download shows the wait label and
                    // a disabled button even though an update is stored.
                    val label = when {
                        busy.value -> "请稍等…"
                        ready.value != null -> "立即更新"
                        else -> "检查更新"
                    }
                    SetBtn(
                        label = label,
                        primary = ready.value != null,
                        enabled = !busy.value,
                        onClick = ::checkUpdate
                    )
                }
                // The message row appears only for non-empty text, and checkUpdate empties msg at
                // the start of each run.
                if (msg.value.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        msg.value, fontSize = 11.5f, color = KY_ACCENT, fontWeight = 500,
                        lineHeight = 19f
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
        Spacer(Modifier.height(12.dp))
        Text(
            text = "本软件以李明远先生的小六壬神通·卜法卷为基础，部分功能及生成内容由人工智能技术辅助完成，结果仅供参考。所有内容仅供交流、学习使用，不用于商业用途；如涉及版权争议，请权利人联系删除，造成不便敬请谅解。",
            fontSize = 12f,
            color = KY_DIM,
            lineHeight = 21f
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "三条前提：无事不卜、心动即卜、一事不二卜。",
            fontSize = 12f,
            fontWeight = 500,
            lineHeight = 21f
        )
        Spacer(Modifier.height(18.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
        SetSecTitle("回观 · 星图与口径", 14)
        Text(
            text = "宋代皇祐天图复原（约 1052 年）。星官与宿距：王文清，Stellarium 中国宋代星空 v26.2；星位与星等：Sam Ward / Astronomy Nexus，HYG v4.1。星图数据及衍生图以 CC BY-SA 4.0 授权，并非实时星空。",
            fontSize = 11.5f,
            color = KY_DIM,
            lineHeight = 20f
        )
        Spacer(Modifier.height(7.dp))
        Text(
            text = "回观只读本机卦例；历史星点与卦例亮点分开。卦例亮点超过 72 枚时做抽样，显示的统计数字仍是全量。",
            fontSize = 11.5f,
            color = KY_DIM,
            lineHeight = 20f
        )
        Spacer(Modifier.height(8.dp))
        SetBtn(
            "宋代星空数据",
            small = true,
        ) {
            // openUrl is optional, so a tap does nothing where the platform gives no handler.
            Platform.openUrl?.invoke(
                "https://github.com/Stellarium/stellarium/blob/v26.2/skycultures/chinese_song_dynasty/description.md",
            )
        }
        Spacer(Modifier.height(4.dp))
        SetBtn("HYG 星表", small = true) {
            Platform.openUrl?.invoke("https://github.com/astronexus/HYG-Database/blob/main/hyg/README.md")
        }
        Spacer(Modifier.height(4.dp))
        SetBtn("CC BY-SA 4.0 许可", small = true) {
            Platform.openUrl?.invoke("https://creativecommons.org/licenses/by-sa/4.0/")
        }
        Spacer(Modifier.height(30.dp))
    }

    /**
     * Chooses its action from the shared state. If ready holds an update it downloads and installs
     * it (aboutPageInstall); otherwise it asks Upd.check and records the result (aboutPageCheck).
     * busy is set here and cleared by those two.
     */
    private fun checkUpdate() {
        // Second guard against overlapping runs, besides the disabled button, since a tap may
        // arrive before recomposition.
        if (busy.value) return
        ready.value?.let { item ->
            // 已经发现新版本 → 直接下载安装；失败时 ready 仍在，下一下重试
            busy.value = true; msg.value = "下载中…"
            scope.launch { aboutPageInstall(item, busy, msg) }
            return
        }
        busy.value = true; msg.value = ""
        scope.launch { aboutPageCheck(busy, msg, ready) }
    }
}
