// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.animation.core), handed on to Jetpack
// Compose.
package com.tencent.kuikly.compose.animation.core

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.Animatable as xAnimatable
import androidx.compose.animation.core.animateFloatAsState as xanimateFloatAsState
import androidx.compose.animation.core.spring as xspring
import androidx.compose.animation.core.tween as xtween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

typealias Animatable<T, V> = androidx.compose.animation.core.Animatable<T, V>
typealias AnimationVector1D = androidx.compose.animation.core.AnimationVector1D
typealias CubicBezierEasing = androidx.compose.animation.core.CubicBezierEasing

val FastOutSlowInEasing: Easing = androidx.compose.animation.core.FastOutSlowInEasing
val LinearEasing: Easing = androidx.compose.animation.core.LinearEasing

fun Animatable(initialValue: Float): Animatable<Float, AnimationVector1D> = xAnimatable(initialValue)

@Composable
fun animateFloatAsState(targetValue: Float, animationSpec: AnimationSpec<Float>): State<Float> =
    xanimateFloatAsState(targetValue, animationSpec)

fun <T> tween(durationMillis: Int = 300, delayMillis: Int = 0, easing: Easing = FastOutSlowInEasing): TweenSpec<T> =
    xtween(durationMillis, delayMillis, easing)

/**
 * All three arguments are required here, while Compose's spring gives each a default: no bounce,
 * medium stiffness and no threshold.
 */
fun <T> spring(dampingRatio: Float, stiffness: Float, visibilityThreshold: T?): SpringSpec<T> =
    xspring(dampingRatio, stiffness, visibilityThreshold)
