/*
 * Builds a lazy-list item that shows a fixed label followed by the step's link with its scheme
 * removed. A 40dp full-width row and the link text inside it each open `step.link` through
 * `Platform.openUrl` when tapped, with no tap indication. If `Platform.openUrl` is null, tapping
 * does nothing. Each tap lambda is remembered with `step` as its key, so it is rebuilt only when
 * the step changes.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

/** List item showing a guide step's page address; tapping it opens the link. */
internal fun GuideOverlayStepLink(step: GStep): @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier = Modifier.height(6.dp),
    )
    val rowModifier: Modifier = Modifier.fillMaxWidth().height(40.dp)
    val openRowLink = remember(step) { { Platform.openUrl?.invoke(step.link); Unit } }
    Box(
        modifier = rowModifier.tapNoIndication(openRowLink),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Box aligns content TopStart, so this Row sits at the top of the 40dp box.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "页面地址：",
                color = KY_DIM2,
                fontSize = 11.5f,
            )
            // This runs the same action as the outer row's handler, scoped to the link text alone.
            val openLink = remember(step) { { Platform.openUrl?.invoke(step.link); Unit } }
            Box(
                modifier = Modifier.tapNoIndication(openLink),
                contentAlignment = Alignment.TopStart,
            ) {
                // The https prefix is removed before the http one, so a link with either scheme
                // loses it.
                Text(
                    text = step.link.removePrefix("https://").removePrefix("http://"),
                    color = KY_ACCENT,
                    fontSize = 11.5f,
                    fontWeight = 600,
                )
            }
        }
    }
}
