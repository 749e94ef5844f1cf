package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.unit.dp

@Composable
internal fun SideButtons(onNewClick: () -> Unit, onAskClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both buttons take weight 1f around the fixed 10dp spacer, so each gets half of what
        // remains; a 300dp row gives two 145dp buttons.
        GhostSmall("新开一卦", onNewClick, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(10.dp))
        // Only the label changes while Session.askBusy is set; onAskClick still fires on every
        // tap, so this row does nothing to block repeat asks.
        PrimarySmall(if (Session.askBusy) "解卦中…" else "让模型解卦", onAskClick, modifier = Modifier.weight(1f))
    }
}

/**
 * Height and corner radius match GhostSmall so the pair lines up in one row.
 */
@Composable
private fun PrimarySmall(s: String, onClick: () -> Unit = {}, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.height(43.dp)
            .clip(RoundedCornerShape(12.dp))
            .glassMaterial(shape = RoundedCornerShape(12.dp), control = true, primary = true)
            .tapNoIndication { onClick() },
        contentAlignment = Alignment.Center
    ) { Text(s, fontSize = 14f, color = KY_PRIMARY_LABEL, fontWeight = 500,
        lineHeight = 18f) }
}

@Composable
private fun GhostSmall(s: String, onClick: () -> Unit = {}, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.height(43.dp)
            .tapNoIndication { onClick() }
            .clip(RoundedCornerShape(12.dp))
            .glassMaterial(shape = RoundedCornerShape(12.dp), control = true),
        contentAlignment = Alignment.Center
    ) { Text(s, fontSize = 14f, color = KY_INK, lineHeight = 18f) }
}
