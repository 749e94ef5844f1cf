// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.foundation.text), handed on to Jetpack
// Compose.
package com.tencent.kuikly.compose.foundation.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle

typealias KeyboardOptions = androidx.compose.foundation.text.KeyboardOptions
typealias KeyboardActions = androidx.compose.foundation.text.KeyboardActions

/**
 * No visualTransformation, onTextLayout, decorationBox or minLines parameter, so Compose's
 * defaults stand for them.
 */
@Composable
fun BasicTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = TextStyle.Default,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    cursorBrush: Brush = SolidColor(Color.Black),
) = androidx.compose.foundation.text.BasicTextField(
    value = value, onValueChange = onValueChange, modifier = modifier, enabled = enabled,
    textStyle = textStyle, keyboardOptions = keyboardOptions, keyboardActions = keyboardActions,
    singleLine = singleLine, maxLines = maxLines, cursorBrush = cursorBrush,
)
