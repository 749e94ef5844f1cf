package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.tencent.kuikly.compose.animation.core.FastOutSlowInEasing
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.offset
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyListState
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.graphics.Brush
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.flow.collectLatest

/** 只滚动更多内容 + 滑动时显示的细滚动条（按滚动**进度**而非首个可见 index 计算 thumb 位置）。 */
@Composable
internal fun ScrollHint(
    listState: LazyListState,
    itemsCount: Int,
    itemHeightDp: Float,
    modifier: Modifier = Modifier
) {
    if (itemsCount <= 0 || itemHeightDp <= 0f) return

    val info = listState.layoutInfo
    val visibleItems = info.visibleItemsInfo
    if (info.totalItemsCount <= 0 || visibleItems.isEmpty()) return

    // A zero-height viewport falls back to itemsCount as its pixel size.
    val viewportPx = (info.viewportEndOffset - info.viewportStartOffset).toFloat().takeIf { it > 0f } ?: itemsCount.toFloat()
    // 只在列表项总数变化时刷新平均项高的采样。
    val (averageItemSize, estimatedTotalPx) = remember(info.totalItemsCount) {
        val samples = listState.layoutInfo.visibleItemsInfo
        val average = if (samples.isEmpty()) {
            1f
        } else {
            samples.sumOf { it.size }.toFloat() / samples.size.toFloat()
        }
        floatArrayOf(average, average * info.totalItemsCount.toFloat())
    }
    val maxScrollPx = estimatedTotalPx - viewportPx

    // 平均项高无效或几乎没有可滚动距离时不显示。
    if (averageItemSize <= 0f || maxScrollPx <= 4f) return

    // Progress is estimated scrolled pixels over the scrollable range. For example, (10 × 50 + 20)
    // / 1500 ≈ 0.35.
    val progress = (
        listState.firstVisibleItemIndex.toFloat() * averageItemSize +
            listState.firstVisibleItemScrollOffset.toFloat()
        ) / maxScrollPx
    val clampedProgress = progress.coerceIn(0f, 1f)

    var visible by remember { mutableStateOf(false) }
    // 滚动位置变化时点亮滚动条。
    LaunchedEffect(listState) {
        // Index times 100000 plus offset gives one key that changes on any scroll, as long as the
        // offset stays below 100000.
        snapshotFlow { listState.firstVisibleItemIndex * 100_000 + listState.firstVisibleItemScrollOffset }
            .collectLatest { visible = true }
    }
    val showAlpha by animateFloatAsState(
        if (visible) 1f else 0f,
        tween(durationMillis = 260, easing = FastOutSlowInEasing)
    )
    // 对滚动进度做平滑插值。
    val animatedProgress by animateFloatAsState(
        clampedProgress,
        tween(durationMillis = 220, easing = FastOutSlowInEasing)
    )
    // Skip layout entirely while the bar is practically invisible.
    if (showAlpha <= 0.01f) return

    // For example, 400 / 5 − 8 = 72, never below 24.
    val trackHeightDp = (itemsCount.toFloat() / itemHeightDp - 8f).coerceAtLeast(24f)
    val ratio = viewportPx / estimatedTotalPx
    val thumbHeight = (trackHeightDp * ratio)
        .coerceIn(26f.coerceAtMost(trackHeightDp), trackHeightDp)
    val displayOffset = ((trackHeightDp - thumbHeight) * animatedProgress)

    Box(
        modifier
            // 贴近右边缘。
            .padding(end = 2.dp)
            .offset(y = displayOffset.dp + 4.dp)
            .width(3.dp)
            .height(thumbHeight.dp)
            .graphicsLayer(alpha = showAlpha)
            .clip(RoundedCornerShape(2.dp))
            .background(
                Brush.verticalGradient(
                    listOf(KY_INK.copy(alpha = 0.3f), KY_INK.copy(alpha = 0.19f))
                )
            )
    )
}

// ============================================================================
// 公共原语 / 字形
// ============================================================================

/** HSL 转 RGB 时计算单个通道。 */
private fun hueToChannel(p: Float, q: Float, t: Float): Float {
    // Wrap t into [0, 1] before choosing the piecewise segment.
    var tt = t
    if (tt < 0f) tt += 1f
    if (tt > 1f) tt -= 1f
    return when {
        tt < 1f / 6f -> p + (q - p) * 6f * tt
        tt < 1f / 2f -> q
        tt < 2f / 3f -> p + (q - p) * (2f / 3f - tt) * 6f
        else -> p
    }
}
