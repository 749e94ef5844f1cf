package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.lazy.LazyColumn
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun DataPage() {
    val exportMsg = remember { mutableStateOf("") }
    val importMsg = remember { mutableStateOf("") }
    // 变动后重新读取案例数与规则数。
    val ruleVer = remember { mutableStateOf(0) }
    // Loads again whenever ruleVer or the store's revision counter changes; otherwise the count
    // stays cached.
    val caseCount = remember(ruleVer.value, RecStore.caseRevision) { RecStore.load().size }
    val ruleN = remember(ruleVer.value, RecStore.ruleRevision) { RecStore.loadRules().size }
    // 规则确认状态：进入 ARMED 后 4 秒自动撤销；没有规则时立即撤销。
    val rulesArmed = remember { mutableStateOf(false) }
    // Keying on ruleN > 0 restarts the effect when the last rule goes, cancelling a pending delay
    // so the armed state drops at once.
    LaunchedEffect(rulesArmed.value, ruleN > 0) {
        if (rulesArmed.value) {
            if (ruleN > 0) delay(4000L)
            rulesArmed.value = false
        }
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp, 12.dp)) {
        item {
            DataPageItem(caseCount, ruleN, exportMsg, ruleVer, importMsg, rulesArmed)
        }
    }
}

/** 导出：有 saveFileAs 时交给它处理；否则退回 saveFile 直写，
 *  结果（没有 saveFile 时为 null）交给 done。 */
internal fun exportAsk(name: String, body: String, done: (String?) -> Unit) {
    val sa = Platform.saveFileAs
    // The fallback calls done synchronously; saveFileAs decides itself when to call done.
    if (sa != null) sa(name, body, done) else done(Platform.saveFile?.invoke(name, body))
}
