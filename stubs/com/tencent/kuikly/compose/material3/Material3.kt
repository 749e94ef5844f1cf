// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.material3), handed on to Jetpack
// Compose's material3. A Text inside a text.SelectionContainer reports its layout to it.
package com.tencent.kuikly.compose.material3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.tencent.kuikly.compose.text.rememberSelectableText
import com.tencent.kuikly.compose.text.selectable

/**
 * No style, fontStyle, textDecoration, softWrap, minLines or onTextLayout parameter; onTextLayout
 * is kept to feed the layout to an enclosing SelectionContainer.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    val selectable = rememberSelectableText(text)
    androidx.compose.material3.Text(
        text = text, modifier = modifier.selectable(selectable), color = color, fontSize = fontSize,
        fontWeight = fontWeight, fontFamily = fontFamily, letterSpacing = letterSpacing,
        textAlign = textAlign, lineHeight = lineHeight, overflow = overflow, maxLines = maxLines,
        onTextLayout = { selectable?.layout = it },
    )
}

/**
 * Fewer parameters than the String form: no textAlign, overflow, maxLines or letterSpacing.
 */
@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
) {
    val selectable = rememberSelectableText(text.text)
    androidx.compose.material3.Text(
        text = text, modifier = modifier.selectable(selectable), color = color, fontSize = fontSize,
        fontWeight = fontWeight, fontFamily = fontFamily, lineHeight = lineHeight,
        onTextLayout = { selectable?.layout = it },
    )
}

@Composable
fun Button(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) =
    androidx.compose.material3.Button(onClick = onClick, content = content)
