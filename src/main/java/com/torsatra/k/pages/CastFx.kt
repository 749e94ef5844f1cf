package com.torsatra.k.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Shared state for the cast effect: whether it plays, its elapsed clock in ms,
// and the start and end points of its path.
object CastFx {
    /**
     * Snapshot state: composables reading these recompose on change.
     */
    var playing by mutableStateOf(false)
    var clockMs by mutableStateOf(0f)
    /**
     * Until set, the path runs vertically at x 540, from y 2085 to 720.
     */
    var fromX by mutableStateOf(540f)
    var fromY by mutableStateOf(2085f)
    var toX by mutableStateOf(540f)
    var toY by mutableStateOf(720f)
}
