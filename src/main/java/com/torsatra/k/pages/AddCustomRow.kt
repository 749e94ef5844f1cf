/*
 * Renders a one-line form for naming and adding a custom model. Tapping the button stores the
 * trimmed name through LlmStore and points the draft at the new entry with blank fields. It then
 * bumps a version counter, closes the adding state, clears the input and posts a message.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

// 「+ 添加自定义模型」一行：名称输入框 + 添加按钮。
@Composable
fun AddCustomRow(
    d: LlmDraft,
    newName: MutableState<String>,
    customVer: MutableState<Int>,
    adding: MutableState<Boolean>,
    msg: MutableState<String>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.weight(1f)) {
            SetField(newName.value, { newName.value = it }, placeholder = "给它起个名字，比如「公司网关」")
        }
        Spacer(Modifier.width(8.dp))
        // The third argument is true only when the name has non-whitespace text.
        SetBtn("添加", true, newName.value.isNotBlank()) {
            LlmStore.addCustom(newName.value.trim())
            // 新加的一条排在最后，取它的 k 作为当前选中的自定义项
            val k = LlmStore.customs().lastOrNull()?.get("k") ?: ""
            // With no entries, k stays empty, so customK becomes empty and the message below is
            // cleared.
            d.customK = k
            d.base = ""
            d.model = ""
            d.key = ""
            // Incrementing customVer, for example from 3 to 4, gives a new value that readers of
            // this state can react to.
            customVer.value = customVer.value + 1
            adding.value = false
            newName.value = ""
            // The entry's display name is read from the "n" value of the same last item.
            msg.value = if (k.isNotEmpty()) {
                "已添加「${LlmStore.customs().lastOrNull()?.get("n")}」—— 下面填地址和 Key，再点保存"
            } else {
                ""
            }
        }
    }
}
