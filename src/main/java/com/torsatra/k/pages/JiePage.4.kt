package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp
import com.torsatra.k.judge.Cast
import com.torsatra.k.judge.Context

// —— 问卦头 + 干支占信息 ——

@Composable
internal fun Recap(context: Context, cast: Cast, onCopy: (() -> Unit)? = null) {
    Column(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("所问", fontSize = 11f, color = KY_DIM2, lineHeight = 19f, letterSpacing = 1.54f)
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the question all width left in the row, so a long question
                // wraps instead of pushing the copy icon out of view.
                Text(
                    context.q,
                    Modifier.weight(1f),
                    fontSize = 13.5f,
                    lineHeight = 23.6f,
                    fontWeight = 500
                )
                // The copy icon appears only when a callback is passed; the default null leaves
                // the row without it.
                onCopy?.let { CopyIcon(it) }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("卦", fontSize = 10.5f, color = KY_DIM2, lineHeight = 19.4f, letterSpacing = 1.47f)
                Spacer(Modifier.width(6.dp))
                // Reads g[0], g[1] and g[2] directly, so cast.g must hold at least three entries
                // or this throws; any entries past the third are not shown.
                Text(
                    "${cast.g[0]} · ${cast.g[1]} · ${cast.g[2]}",
                    lineHeight = 27.8f,
                    fontSize = 15f,
                    letterSpacing = 0.9f,
                    serif = true
                )
                Spacer(Modifier.width(20.dp))
                Text("时", fontSize = 10.5f, color = KY_DIM2, lineHeight = 19.4f, letterSpacing = 1.47f)
                Spacer(Modifier.width(6.dp))
                Text("${cast.ziName}时", lineHeight = 27.8f, fontSize = 15f, letterSpacing = 0.9f, serif = true)
            }
            Spacer(Modifier.height(16.dp))
            // A full-width 1dp rule closes the header below the 16dp gap.
            Box(Modifier.fillMaxWidth().height(1.dp).background(KY_LINE))
        }
    }
}
