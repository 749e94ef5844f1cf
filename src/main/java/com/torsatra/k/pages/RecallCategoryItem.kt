/*
 * Renders one category row in a lazy list, with the label on the left and its count to the right
 * in larger accent-coloured text.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.Composable
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.Spacer
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.lazy.LazyItemScope
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.unit.dp

/** 类别层列表项，数字用主题强调色强调。 */
internal class RecallCategoryItem(
  private val category: RecallCategory,
  private val ink: RecallInk,
) {
  /**
   * This is an extension on LazyItemScope, so it can only be called from inside a lazy list item.
   */
  @Composable
  fun LazyItemScope.Content() {
    // The 8 dp vertical padding spaces rows apart, and vertical centring lines up the one- or
    // two-line label with the taller count.
    Row(
      modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) gives the label all width not used by the spacer and count, so a long label
      // wraps instead of pushing the count out.
      Text(
        text = category.label,
        modifier = Modifier.weight(1f),
        fontSize = 12.5f,
        color = paper,
        lineHeight = 19f,
        maxLines = 2,
      )
      // Keeps a fixed gap even when the label fills its share.
      Spacer(Modifier.width(8.dp))
      Text(
        text = category.count.toString(),
        fontSize = 18f,
        color = ink.accent,
        fontWeight = 600,
        lineHeight = 25f,
      )
    }
  }
}
