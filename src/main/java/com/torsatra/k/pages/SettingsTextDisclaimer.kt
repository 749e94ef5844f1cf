/*
 * Builds the disclaimer, contact and source-repository blocks of the settings page inside one
 * lazy-list item, in that order. Each block starts with a SetSecTitle, and the blocks are
 * separated by a 1dp KY_LINE box with spacers around it. The disclaimer paragraphs come from an
 * inline list, and each one is drawn as a bulleted row. Tapping the repository line calls
 * Platform.openUrl only when that hook is non-null; otherwise the tap does nothing.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

/** 设置页免责与反馈段：免责声明 / 联系作者 / 开源仓库。 */
internal val settingsTextDisclaimer: @Composable LazyItemScope.() -> Unit = {
            SetSecTitle("免责声明", 0)
            for (s in listOf(
                "本软件是传统术数文化的学习与自用工具。起卦、排盘、本机速断与模型断辞都只是按这套体系的推演，不构成预测、承诺或任何专业意见；请当作参考，不必据此替自己做重大决定。",
                "医疗、诉讼、投资、婚育、就业这类专业事项，请找有资质的专业人士；本软件的输出不能替代他们的判断，也不该被用来拖延就诊或决策。",
                "模型断辞由你自己配置的第三方模型服务生成，作者无法预知、也无法控制它写了什么；其中若有错漏、偏差或不当表述，作者不承担责任。",
                "请勿在「所问」「背景」里填身份证号、银行卡号、病历等敏感个人信息 —— 你填的内容会随请求发送给你自己配置的那家服务商。",
                "本软件按「现状」提供，不承诺无缺陷、不承诺永久可用。因使用本软件（含模型输出有误、服务中断、记录丢失）造成的任何直接或间接损失，由使用者自行承担。",
                "请在所在地法律与公序良俗的范围内使用；不得用它行骗、敛财，或做其他违法的事。",
            )) {
                // Each paragraph gets its own full-width row with a 9dp gap below it. Top
                // alignment keeps the bullet level with the paragraph's first line when the text
                // wraps onto several lines.
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 9.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The bullet uses the same 12f size and 21f line height as the body text, so
                    // it sits on the first text line, in a fixed 10dp column.
                    Text("·",
                        Modifier.width(10.dp), fontSize = 12f, color = KY_DIM2, lineHeight = 21f)
                    // weight(1f) gives the paragraph whatever width is left after the 10dp bullet,
                    // so long text wraps inside that space.
                    Text(s, Modifier.weight(1f), fontSize = 12f, color = KY_DIM, lineHeight = 21f)
                }
            }
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
            Spacer(Modifier.height(12.dp))
            SetSecTitle("联系作者", 0)
            Text("软件使用反馈：微信 example_user1", fontSize = 12f, color = KY_DIM, lineHeight = 21f)
            Text("小六壬交流：微信 example_user2", fontSize = 12f, color = KY_DIM, lineHeight = 21f)
            Text("添加请注明来意。", fontSize = 12f, color = KY_DIM2, lineHeight = 21f)
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
            Spacer(Modifier.height(12.dp))
            SetSecTitle("开源仓库", 0)
            Text("code.example/project  ↗", Modifier.tapNoIndication { Platform.openUrl?.invoke("https://code.example/project") }.padding(vertical = 4.dp), fontSize = 12f, color = KY_ACCENT, lineHeight = 21f)
            Spacer(Modifier.height(30.dp))
}
