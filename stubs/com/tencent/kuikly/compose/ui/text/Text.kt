// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.text), handed on to Jetpack Compose.
package com.tencent.kuikly.compose.ui.text

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString as xbuildAnnotatedString
import androidx.compose.ui.text.withStyle as xwithStyle

typealias SpanStyle = androidx.compose.ui.text.SpanStyle
typealias TextStyle = androidx.compose.ui.text.TextStyle

fun buildAnnotatedString(builder: AnnotatedString.Builder.() -> Unit): AnnotatedString = xbuildAnnotatedString(builder)

/**
 * No ParagraphStyle form is given, unlike Compose's withStyle.
 */
fun <R : Any> AnnotatedString.Builder.withStyle(style: SpanStyle, block: AnnotatedString.Builder.() -> R): R =
    xwithStyle(style, block)
