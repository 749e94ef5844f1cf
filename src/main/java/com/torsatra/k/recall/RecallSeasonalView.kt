/*
 * Hosts a full-size SeasonalSurface inside a Kuikly view and hands it each "recallSeasonalFrame"
 * prop as a string. The view itself stays out of touch handling and accessibility. Beside it sit
 * bitmap helpers. weatherBitmap loads a named webp from assets, and tinted packs an opacity into
 * the alpha byte of a colour. cutFrost makes a faded, partly desaturated copy of an image, reading
 * its fade curves through fadeAt's stop tables.
 */
package com.torsatra.k.recall

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.tencent.kuikly.core.render.android.expand.component.KRView
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * 回忆季节层：帧以 setProp 灌入，交给 SeasonalSurface 去画。
 */
internal class RecallSeasonalView(context: Context) : KRView(context) {
    private val layer = SeasonalSurface(context)

    init {
        addView(layer, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        isClickable = false
        // Hides the surface and its children from accessibility services, in line with the layer
        // being decoration only.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    override fun setProp(propKey: String, propValue: Any): Boolean {
        // Only this key is consumed; every other key falls through to KRView.
        if (propKey == "recallSeasonalFrame") {
            layer.update(propValue.toString())
            return true
        }
        return super.setProp(propKey, propValue)
    }

    // 季节层只是装饰：命中全交给下层。
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
}

/**
 * Gives null when the asset is missing or reading throws; decodeStream can also return null for
 * undecodable data, and use closes the stream.
 */
internal fun weatherBitmap(context: Context, name: String): Bitmap? =
    runCatching {
        context.assets.open("common/recall/season/$name.webp")
            .use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

/**
 * rgb must carry no alpha bits, since they are ORed in rather than replaced; if unit(opacity) is
 * 0.5 the alpha byte is 128.
 */
internal fun tinted(rgb: Int, opacity: Float): Int =
    ((unit(opacity) * 255f).roundToInt() shl 24) or rgb

/** values 按 (位置, 值) 成对排列：在 x 所落的两个位置之间线性插值，越界取两端的值。 */
private fun fadeAt(x: Float, values: FloatArray): Float {
    // Stops need at least one pair with ascending positions; with (0,1),(1,0) and x = 0.5 the loop
    // stops at i = 2 and mixes 1 toward 0 at t = 0.5.
    if (x <= values[0]) {
        return values[1]
    }
    for (i in 2 until values.size step 2) {
        val position = values[i]
        if (x <= position) {
            val previous = values[i - 2]
            return mix(values[i - 1], values[i + 1], (x - previous) / (position - previous))
        }
    }
    return values.last()
}

/** 按椭圆径向渐隐（可再乘一道左右渐隐）裁出一张霜图，颜色向同亮度灰拉。 */
internal fun cutFrost(source: Bitmap, cut: FrostCut): Bitmap {
    val width = source.width
    val height = source.height
    val pixels = IntArray(width * height)
    source.getPixels(pixels, 0, width, 0, 0, width, height)
    for (row in 0 until height) {
        for (column in 0 until width) {
            // Sample at pixel centres: column 0 of a 100-wide image gives u = 0.005.
            val u = (column + .5f) / width
            val index = row * width + column
            val color = pixels[index]
            // Source alpha is stretched slightly, so 255 becomes unit(1.028).
            val alpha = unit(Color.alpha(color) / 255f * 1.07f - .042f)
            // Distance from the mask centre in ellipse units, 1 on the ellipse edge; this is the x
            // looked up in radialStops.
            val radial = fadeAt(
                hypot((u - cut.maskX) / cut.maskRx, ((row + .5f) / height - cut.maskY) / cut.maskRy),
                cut.radialStops
            )
            val sideStops = cut.sideStops
            val fade = radial * (if (sideStops != null) fadeAt(u, sideStops) else 1f)
            val red = Color.red(color).toFloat()
            val green = Color.green(color).toFloat()
            val blue = Color.blue(color).toFloat()
            // Rec. 709 luma weights; each channel keeps 42% of its distance from this grey, which
            // lowers saturation.
            val luma = .213f * red + .715f * green + .072f * blue
            pixels[index] = Color.argb(
                (alpha * fade * 255f).roundToInt(),
                mix(luma, red, .42f).roundToInt(),
                mix(luma, green, .42f).roundToInt(),
                mix(luma, blue, .42f).roundToInt()
            )
        }
    }
    // Returns a new bitmap; the source is only read.
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
