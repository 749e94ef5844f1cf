/*
 * Renders one guide step inside a lazy list item as a rounded, bordered card holding a screenshot
 * loaded asynchronously from bundled assets by the step's img name. Tapping the card writes that
 * same img name into Session.guideZoom, the shared state through which the chosen image is handed
 * off for enlarged display.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.coil3.rememberAsyncImagePainter
import com.tencent.kuikly.compose.foundation.Image
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.border
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.layout.ContentScale
import com.tencent.kuikly.compose.ui.unit.dp

/**
 * 指南单步内容：只有截图，点击后放大查看。
 */
@Composable
internal fun LazyItemScope.GuideOverlayItemContent(step: GStep) {
    // Emits a 6 dp gap before each card, so consecutive steps in the list stay apart.
    Spacer(Modifier.height(6.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(veil(0.55f))
            .border(Skin.borderW, KY_LINE, RoundedCornerShape(12.dp))
            .tapNoIndication { Session.guideZoom = step.img },
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = rememberAsyncImagePainter("assets://common/guide/${step.img}.webp"),
            contentDescription = "智谱开放平台截图",
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp),
            contentScale = ContentScale.Fit
        )
    }
}
