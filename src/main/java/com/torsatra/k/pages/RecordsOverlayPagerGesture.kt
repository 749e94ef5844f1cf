/*
 * Drives a two-page horizontal pager from touch input inside a pointer-input block. After the
 * first down and horizontal touch slop, it cancels any running settle job and clears the open
 * menu. It starts from the live animation value if the pager was settling, then maps finger travel
 * to a pager position clamped to 0..1 as a fraction of panel width. On release or cancellation it
 * passes a target page to recordsOverlaySettlePage, which shares the same state holders.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.foundation.gestures.awaitFirstDown
import com.tencent.kuikly.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import com.tencent.kuikly.compose.foundation.gestures.horizontalDrag
import com.tencent.kuikly.compose.ui.input.pointer.AwaitPointerEventScope
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.recordsOverlayPagerGesture(
    pagerAnimation: Animatable<Float, AnimationVector1D>,
    canPageByGesture: State<Boolean>,
    panelW: MutableState<Float>,
    pagerSettling: MutableState<Boolean>,
    pagerPosition: MutableState<Float>,
    pagerJob: MutableState<Job?>,
    menuId: MutableState<String>,
    settledPage: MutableState<Int>,
    scope: CoroutineScope,
    skipPagerAnimation: State<Boolean>,
    ruleId: MutableState<String>,
    detailId: MutableState<String>,
) {
    val first = awaitFirstDown(requireUnconsumed = false)
    // No drag is tracked while gesture paging is off or before the panel width is known, since
    // that width divides every position update.
    if (!canPageByGesture.value || panelW.value <= 0f) return
    var dragX = 0f
    val drag = awaitHorizontalTouchSlopOrCancellation(first.id) { ev, amt ->
        if (canPageByGesture.value) {
            dragX = amt
            ev.consume()
        }
    } ?: return

    val pw = panelW.value
    // Resuming from the animation's current value avoids a jump when the finger catches the pager
    // mid-settle.
    val start = if (pagerSettling.value) pagerAnimation.value else pagerPosition.value
    pagerJob.value?.cancel()
    pagerSettling.value = false
    menuId.value = ""
    // If slop was crossed by a different pointer than the first down, the amount captured in the
    // slop callback is used instead of a position difference.
    val initialDx = if (drag.id == first.id) {
        drag.position.x - first.position.x
    } else {
        dragX
    }
    var totalDx = initialDx
    // Dragging left moves the position toward 1; for example start 0, width 400 and dx -100 give
    // 0.25.
    pagerPosition.value = (start - totalDx / pw).coerceIn(0f, 1f)
    var velocityX = 0f
    var lastEventTime = drag.uptimeMillis
    if (lastEventTime > first.uptimeMillis) {
        velocityX = totalDx * 1000f / (lastEventTime - first.uptimeMillis)
    }
    val completed = horizontalDrag(drag.id) { change ->
        val dx = change.position.x - change.previousPosition.x
        if (change.uptimeMillis > lastEventTime) {
            val inst = dx * 1000f / (change.uptimeMillis - lastEventTime)
            // Smoothing gives the newest sample 55% weight, so one jittery event moves the
            // velocity estimate only partly.
            velocityX = velocityX * 0.45f + inst * 0.55f
        }
        lastEventTime = change.uptimeMillis
        totalDx += dx
        pagerPosition.value = (start - totalDx / pw).coerceIn(0f, 1f)
        change.consume()
    }
    // A cancelled drag settles back onto the page that was already settled.
    if (!completed) {
        recordsOverlaySettlePage(
            pagerAnimation,
            scope,
            pagerSettling,
            pagerPosition,
            pagerJob,
            menuId,
            skipPagerAnimation,
            panelW,
            settledPage,
            ruleId,
            detailId,
            settledPage.value
        )
        return
    }

    val tFling = 600.dp.toPx()
    val tDist = 14.dp.toPx()
    // 取当前事件各 change 中最晚的 uptime 作为结束时间
    val tailMs = currentEvent.changes.maxOfOrNull { it.uptimeMillis } ?: lastEventTime
    val gap = tailMs - lastEventTime
    // A flick counts only if the last move came at most 110 ms before the end, faster than 600
    // dp/s, longer than 14 dp, and in the same direction as the total travel.
    val hasFlick = gap <= 110L && abs(velocityX) > tFling && abs(totalDx) > tDist && velocityX * totalDx > 0f
    // Moving more than 0.24 of a page, or flicking, picks the page in the drag direction;
    // otherwise the page nearest the start wins, so start 0.6 returns to 1.
    val target = if (abs(pagerPosition.value - start) > 0.24f || hasFlick) {
        if (totalDx < 0f) 1 else 0
    } else if (start >= 0.5f) {
        1
    } else {
        0
    }
    recordsOverlaySettlePage(
        pagerAnimation,
        scope,
        pagerSettling,
        pagerPosition,
        pagerJob,
        menuId,
        skipPagerAnimation,
        panelW,
        settledPage,
        ruleId,
        detailId,
        target
    )
}
