/*
 * Renders a string in which text between pairs of "**" markers is shown bold. splitBold cuts the
 * string into (segment, isBold) pairs. RichText passes the raw string to Text when no pair is
 * bold; otherwise it joins the segments into an annotated string with weight 500 for bold runs
 * over a base weight of 400.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tencent.kuikly.compose.material3.Text
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.text.SpanStyle
import com.tencent.kuikly.compose.ui.text.buildAnnotatedString
import com.tencent.kuikly.compose.ui.text.font.FontFamily
import com.tencent.kuikly.compose.ui.text.font.FontWeight
import com.tencent.kuikly.compose.ui.text.withStyle
import com.tencent.kuikly.compose.ui.unit.sp

@Composable
fun RichText(
  text: String,
  modifier: Modifier = Modifier,
  fontSize: Float = 13.5f,
  color: Color = KY_INK,
  serif: Boolean = false,
  lineHeight: Float? = null
) {
  // Parsing is cached and redone only when text changes.
  val parts = remember(text) { splitBold(text) }
  val hasBold = parts.any { it.second }
  if (!hasBold) {
    Text(text = text, modifier = modifier, fontSize = fontSize, color = color, serif = serif, lineHeight = lineHeight)
    return
  }
  val annotated = buildAnnotatedString {
    parts.forEach { (s, bold) ->
      if (bold) {
        withStyle(SpanStyle(fontWeight = FontWeight(500))) {
          append(s)
        }
      } else {
        append(s)
      }
    }
  }
  // Without lineHeight, the line height is 1.85 times fontSize, so 13.5 gives 24.975 sp.
  Text(
    text = annotated,
    modifier = modifier,
    color = color,
    fontSize = fontSize.sp,
    fontWeight = FontWeight(400),
    fontFamily = if (serif) FontFamily.Serif else null,
    lineHeight = (lineHeight ?: (fontSize * 1.85f)).sp
  )
}

/**
 * Splits [s] at "**" markers into (segment, isBold) pairs.
 * A marker without a closing partner stays in the plain text.
 */
fun splitBold(s: String): List<Pair<String, Boolean>> {
  val out = mutableListOf<Pair<String, Boolean>>()
  var i = 0
  while (i < s.length) {
    val j = s.indexOf("**", i)
    if (j < 0) {
      if (i < s.length) out += s.substring(i) to false
      break
    }
    if (j > i) out += s.substring(i, j) to false
    // The closing marker is searched for after the opening one, so "****" yields one empty bold
    // segment.
    val k = s.indexOf("**", j + 2)
    if (k < 0) {
      // An unmatched marker stays literal: "a**b" gives ("a", plain) then ("**b", plain).
      out += s.substring(j) to false
      break
    }
    out += s.substring(j + 2, k) to true
    i = k + 2
  }
  return out
}
