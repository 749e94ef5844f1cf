// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.animation), handed on to Jetpack Compose.
package com.tencent.kuikly.compose.animation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.expandVertically as xexpandVertically
import androidx.compose.animation.fadeIn as xfadeIn
import androidx.compose.animation.fadeOut as xfadeOut
import androidx.compose.animation.shrinkVertically as xshrinkVertically
import androidx.compose.animation.slideInVertically as xslideInVertically
import androidx.compose.animation.slideOutVertically as xslideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

typealias AnimatedVisibilityScope = androidx.compose.animation.AnimatedVisibilityScope

@Composable
fun AnimatedVisibility(
    visible: Boolean,
    enter: EnterTransition,
    exit: ExitTransition,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) = androidx.compose.animation.AnimatedVisibility(visible, enter = enter, exit = exit, content = content)

/**
 * It always fades in from fully transparent; Compose's fadeIn lets the caller set initialAlpha,
 * and this version has no such parameter.
 */
fun fadeIn(animationSpec: FiniteAnimationSpec<Float>): EnterTransition = xfadeIn(animationSpec)
fun fadeOut(animationSpec: FiniteAnimationSpec<Float>): ExitTransition = xfadeOut(animationSpec)
fun expandVertically(animationSpec: FiniteAnimationSpec<IntSize>): EnterTransition =
    xexpandVertically(animationSpec)
fun shrinkVertically(animationSpec: FiniteAnimationSpec<IntSize>): ExitTransition =
    xshrinkVertically(animationSpec)
fun slideInVertically(animationSpec: FiniteAnimationSpec<IntOffset>, initialOffsetY: (fullHeight: Int) -> Int): EnterTransition =
    xslideInVertically(animationSpec, initialOffsetY)
fun slideOutVertically(animationSpec: FiniteAnimationSpec<IntOffset>, targetOffsetY: (fullHeight: Int) -> Int): ExitTransition =
    xslideOutVertically(animationSpec, targetOffsetY)
