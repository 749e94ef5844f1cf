/*
 * Drives drag paging across three pages, indexed 0 to 2. recallDragGesture tracks a finger as a
 * fractional page index in dragPosition, then picks a target page and passes it to
 * recallOverlayContentSettle, which animates glide on a job stored in motion. While animating is
 * true, glide.value is the live position; otherwise dragPosition.value is. A new drag or settle
 * cancels motion first.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.MutableState
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.AnimationVector1D
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.gestures.awaitFirstDown
import com.tencent.kuikly.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import com.tencent.kuikly.compose.foundation.gestures.horizontalDrag
import com.tencent.kuikly.compose.ui.input.pointer.AwaitPointerEventScope
import com.tencent.kuikly.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 水平拖动手势协程体。直接横向滑动整页切换：
 * 拖动时页面跟随手指，释放后磁吸到相邻页（或回弹）。
 * [awaitHorizontalTouchSlopOrCancellation] 判定确有横向意图后，由 [horizontalDrag] 跟踪整个拖动。
 */
internal suspend fun AwaitPointerEventScope.recallDragGesture(
  glide: Animatable<Float, AnimationVector1D>,
  width: MutableState<Float>,
  animating: MutableState<Boolean>,
  dragPosition: MutableState<Float>,
  motion: MutableState<Job?>,
  dragging: MutableState<Boolean>,
  settledPage: MutableState<Int>,
  reducedMotion: Boolean,
  coroutineScope: CoroutineScope,
) {
  val down = awaitFirstDown(requireUnconsumed = false)
  // A zero width means layout has not measured the pages, and pageWidth is used as a divisor
  // below.
  if (width.value <= 0f) return
  var overSlop = 0f
  val slopChange =
    awaitHorizontalTouchSlopOrCancellation(down.id) { change, over ->
      overSlop = over
      change.consume()
    } ?: return
  val pageWidth = width.value
  // Starting from the visible position lets a drag catch pages mid-settle without a jump.
  val baseIndex =
    if (animating.value) {
      glide.value
    } else {
      dragPosition.value
    }
  // Cancelling the settle and clearing animating makes dragPosition the live position again.
  motion.value?.cancel()
  animating.value = false
  dragging.value = true
  // If the slop was reached by another pointer, the distance from down is meaningless, so the
  // reported overshoot is used.
  var totalDx = if (slopChange.id == down.id) slopChange.position.x - down.position.x else overSlop
  var lastTime = slopChange.uptimeMillis
  // 越过触摸阈值前的位移也计入速度采样
  var smoothVx =
    if (slopChange.uptimeMillis > down.uptimeMillis) {
      // Example: 30 px in 50 ms gives 600 px/s.
      totalDx * 1000f / (slopChange.uptimeMillis - down.uptimeMillis)
    } else {
      0f
    }
  fun dragIndex(): Float {
    // Dragging left raises the index. With base 1, totalDx -150 and width 300, the index is 1.5.
    return (baseIndex - totalDx / pageWidth).coerceIn(0f, 2f)
  }
  dragPosition.value = dragIndex()
  val dragged =
    horizontalDrag(slopChange.id) { change ->
      val dx = change.position.x - change.previousPosition.x
      // Events with the same timestamp are skipped to avoid dividing by zero.
      if (change.uptimeMillis > lastTime) {
        // New samples get weight 0.55. Example: from 800 px/s, a move of 10 px in 16 ms gives
        // 703.75.
        smoothVx =
          smoothVx * 0.45f + 0.55f * dx * 1000f / (change.uptimeMillis - lastTime)
      }
      lastTime = change.uptimeMillis
      totalDx += dx
      dragPosition.value = dragIndex()
      change.consume()
    }
  dragging.value = false
  if (!dragged) {
    // 拖动被取消：回到已停靠的页
    val glidePage = settledPage.value
    recallOverlayContentSettle(
      glide,
      reducedMotion,
      coroutineScope,
      animating,
      dragPosition,
      motion,
      settledPage,
      glidePage,
    )
    return
  }
  val releaseTime = currentEvent.changes.maxOfOrNull { it.uptimeMillis } ?: lastTime
  // A fling needs the last move within 110 ms of release, more than 620 dp/s and 14 dp of travel,
  // and velocity in the drag's direction.
  val isFling =
    releaseTime - lastTime < 110 &&
      abs(smoothVx) > 620.dp.toPx() &&
      abs(totalDx) > 14.dp.toPx() &&
      smoothVx * totalDx > 0f
  val startIndex = baseIndex.roundToInt()
  val dragIdx = dragPosition.value
  var targetIndex =
    if (abs(dragIdx - baseIndex) >= 0.55f) {
      dragIdx.roundToInt()
    } else {
      startIndex + if (isFling || abs(dragIdx - baseIndex) > 0.22f) {
        if (totalDx < 0f) 1 else -1
      } else {
        0
      }
    }
  recallOverlayContentSettle(
    glide,
    reducedMotion,
    coroutineScope,
    animating,
    dragPosition,
    motion,
    settledPage,
    targetIndex,
  )
}

/**
 * Moves the pages to [target] (clamped to 0..2) the way RecallOverlayContent's settle does: it
 * cancels a running settle, starts from the pages' current position and takes 170 ms plus 95 ms per
 * page of distance; reduced motion, or a target within 0.001, jumps at once.
 */
internal fun recallOverlayContentSettle(
  glide: Animatable<Float, AnimationVector1D>,
  reducedMotion: Boolean,
  scope: CoroutineScope,
  animating: MutableState<Boolean>,
  dragPosition: MutableState<Float>,
  motion: MutableState<Job?>,
  settledPage: MutableState<Int>,
  target: Int,
) {
  val out = target.coerceIn(0, 2)
  val from = if (animating.value) glide.value else dragPosition.value
  motion.value?.cancel()
  // The current position is written back so it stays correct if the job is cancelled before it
  // starts.
  dragPosition.value = from
  if (reducedMotion || abs(out - from) < 0.001f) {
    settledPage.value = out
    dragPosition.value = out.toFloat()
    animating.value = false
    return
  }
  motion.value = scope.launch {
    // Snapping first makes the animation start where the pages are shown.
    glide.snapTo(from)
    animating.value = true
    // Example: from 0.4 to 2 takes 170 + 1.6 × 95 = 322 ms.
    glide.animateTo(out.toFloat(), tween((170 + abs(out - from) * 95).toInt(), easing = KY_EASE_OUT))
    // Reached only when the animation completes; a cancelled settle leaves settledPage alone.
    settledPage.value = out
    dragPosition.value = out.toFloat()
    animating.value = false
  }
}
