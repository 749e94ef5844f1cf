// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.foundation.selection), handed on to
// Jetpack Compose.
package com.tencent.kuikly.compose.foundation.selection

import androidx.compose.foundation.selection.toggleable as xtoggleable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

fun Modifier.toggleable(value: Boolean, role: Role?, onValueChange: (Boolean) -> Unit): Modifier =
    xtoggleable(value, role = role, onValueChange = onValueChange)
