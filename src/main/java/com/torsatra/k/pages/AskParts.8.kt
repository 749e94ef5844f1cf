package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.fillMaxSize
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.foundation.text.BasicTextField
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.SolidColor
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.text.style.TextAlign
import com.tencent.kuikly.compose.ui.unit.dp
import com.tencent.kuikly.compose.ui.unit.sp

/**
 * Pill-shaped number stepper for entry i of Session.nums(): a minus button, an editable field of
 * up to two digits, and a plus button.
 */
@Composable
internal fun NumStep(i: Int) {
    // An index past the end of the list reads as "", so the placeholder dash shows.
    val s = Session.nums().getOrElse(i) { "" }
    // A 999.dp corner radius on a 34.dp-high row rounds both ends fully into a pill.
    Row(
        Modifier.clip(RoundedCornerShape(999.dp)).glassMaterial(RoundedCornerShape(999.dp), control = true),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        Box(Modifier.width(30.dp).height(34.dp).tapNoIndication { stepNum(i, -1) }, contentAlignment = Alignment.Center) {
            Text("−", color = KY_DIM, fontSize = 15f, lineHeight = 20f)
        }
        // The placeholder is declared first, so the text field draws on top of it.
        Box(Modifier.width(46.dp).height(34.dp), contentAlignment = Alignment.TopStart) {
            // Placeholder dash while the field is empty
            if (s.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("—", color = KY_DIM2, fontSize = 15f, lineHeight = 20f)
            }
            val st = TextStyle(color = KY_INK, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
            // A paste of "7x45" is stored as "74". Editing in clock mode also sets numManual.
            BasicTextField(
                value = s,
                onValueChange = {
                    // Keep at most two digits
                    val f = it.filter(Char::isDigit).take(2)
                    val l = Session.nums().toMutableList(); l[i] = f; Session.setNums(l)
                    if (Session.mode == "clock") Session.numManual = true
                },
                modifier = Modifier.fillMaxSize(),
                textStyle = st,
                singleLine = true,
                cursorBrush = SolidColor(com.torsatra.k.pages.KY_INK)
            )
        }
        Box(Modifier.width(30.dp).height(34.dp).tapNoIndication { stepNum(i, +1) }, contentAlignment = Alignment.Center) {
            Text("+", color = KY_DIM, fontSize = 15f, lineHeight = 20f)
        }
    }
}

/** 步进：第 i 个数加减 delta（1–99）；时钟模式下同手填一样转为手动取数。 */
private fun stepNum(i: Int, delta: Int) {
    val l = Session.nums().toMutableList()
    l[i] = ((l[i].toIntOrNull() ?: 0) + delta).coerceIn(1, 99).toString()
    Session.setNums(l)
    if (Session.mode == "clock") Session.numManual = true
}
