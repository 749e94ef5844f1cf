package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.requiredHeight
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.draw.clipToBounds
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.ZHI

@Composable
fun DetailPanel() {
    // This animates between 0 and 192 over 280 ms whenever Session.detailOpen flips.
    val detailHPt by animateFloatAsState(
        targetValue = if (Session.detailOpen) 192.0f else 0.0f,
        animationSpec = tween(280, easing = KY_EASE_OUT)
    )
    // Nothing is drawn while the panel is (almost) collapsed.
    if (detailHPt > 0.5f) {
        // The Box height follows the animation, and clipToBounds hides the part of the
        // fixed-height column that does not fit yet.
        Box(modifier = Modifier.fillMaxWidth().height(detailHPt.dp).clipToBounds()) {
            // requiredHeight keeps the content at its full 192 dp while the outer Box animates, so
            // it is clipped rather than reflowed during the transition. This value must match the
            // open target above.
            Column(modifier = Modifier.fillMaxWidth().requiredHeight(192.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Spacer(modifier = Modifier.height(10.dp))
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
                Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Modes with no CAST_LB entry show an empty label instead of failing.
                    val str = CAST_LB[Session.mode] ?: ""
                    Text(str, fontSize = 11.5f, color = KY_DIM2, lineHeight = 17.0f)
                    Spacer(modifier = Modifier.height(10.dp))
                    if (Session.mode == "time") {
                        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            val s = "${Session.dtYear} 年"
                            PickerPill(s, 86.0f, { Session.picker = "year" })
                            Spacer(modifier = Modifier.width(6.dp))
                            val s2 = "${Session.dtMonth} 月"
                            PickerPill(s2, 70.0f, { Session.picker = "month" })
                            Spacer(modifier = Modifier.width(6.dp))
                            val s3 = "${Session.dtDay} 日"
                            PickerPill(s3, 70.0f, { Session.picker = "day" })
                        }
                    } else {
                        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            NumStep(0)
                            Spacer(modifier = Modifier.width(6.dp))
                            NumStep(1)
                            Spacer(modifier = Modifier.width(6.dp))
                            NumStep(2)
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text("起卦时辰", fontSize = 12.0f, color = KY_DIM2, lineHeight = 18.0f)
                        Spacer(modifier = Modifier.width(8.dp))
                        // ziNow is used as a 1-based index, so it is shifted down by one for ZHI.
                        // A value of 0 or above ZHI's size would throw.
                        val s4 = ZHI[ziNow(Session.mode) - 1].toString() + "时"
                        PickerPill(s4, 78.0f, { Session.picker = "zi" })
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // Capping the text at three lines keeps it inside the fixed 192 dp column.
                    Text(miniText(Session.mode), fontSize = 11.5f, color = KY_DIM2, lineHeight = 18.0f, maxLines = 3)
                }
            }
        }
    }
}

/** 胶囊钮：显示当前年 / 月 / 日 / 时辰，点开底部选择器。 */
@Composable
private fun PickerPill(label: String, widthDp: Float, onClick: () -> Unit) {
    Box(
        Modifier.width(widthDp.dp).height(34.dp).clip(RoundedCornerShape(999.dp))
            .glassMaterial(RoundedCornerShape(999.dp), control = true).tapNoIndication { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(label, fontSize = 14f, color = KY_INK, lineHeight = 20f, maxLines = 1)
    }
}
