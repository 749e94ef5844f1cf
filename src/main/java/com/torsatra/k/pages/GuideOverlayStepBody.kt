package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope

/** List item showing the body text of a guide step. */
internal fun GuideOverlayStepBody(step: GStep): @Composable LazyItemScope.() -> Unit = {
    RichText(
        step.body,
        fontSize = 13.5f,
        color = KY_DIM,
        lineHeight = 27f,
    )
}
