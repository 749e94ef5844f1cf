/*
 * Places a star by rotating its x and y through the stored cosine and sine, then scaling by radius
 * and shifting by center.
 */
package com.torsatra.k.pages

import com.tencent.kuikly.compose.ui.geometry.Offset

internal data class RecallLens(
    val center: Offset,
    val radius: Float,
    val cosine: Float,
    val sine: Float,
) {
    /**
     * Example: star (1,0), cosine 0, sine 1, radius 10, center (5,5) gives (5,15).
     */
    fun at(star: RecallAtlasStar): Offset = Offset(
        x = center.x + (star.x * cosine - star.y * sine) * radius,
        y = center.y + (star.x * sine + star.y * cosine) * radius,
    )
}
