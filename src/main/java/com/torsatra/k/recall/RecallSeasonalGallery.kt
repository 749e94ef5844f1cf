/*
 * Draws seasonal recall layers, which are radial light washes and photo cards, onto an Android
 * Canvas, with the photo bitmaps loaded ahead of time. prepare works out which photo names a term
 * needs. It takes each one from a process-wide LRU cache or decodes it from assets on one shared
 * background thread, then publishes the results on the main looper only if that term is still the
 * latest requested. draw asks galleryFrame for the layers at the given size and time and paints
 * them in order. It reuses one Paint, the matrices and the rectangles across calls, so each step
 * resets the Paint state it changed.
 */
package com.torsatra.k.recall

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.util.concurrent.Executors
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class RecallSeasonalGallery(context: Context) {

    private val app = context.applicationContext
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val maskPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    private val matrix = Matrix()
    private val colorMatrix = ColorMatrix()
    private val brightnessMatrix = ColorMatrix()
    private val rect = RectF()
    private val imageRect = RectF()
    /**
     * Vertex buffer for drawBitmapMesh: 10 columns by 9 rows of x, y pairs, 180 floats, rewritten
     * for each refracted photo.
     */
    private val mesh = FloatArray(10 * 9 * 2)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Last term passed to prepare; it is compared again in the main-thread post so that late
     * decodes for an older term are dropped.
     */
    private var wanted = ""
    private var names = emptyList<String>()
    /**
     * Bitmaps draw can use for the current term; a photo whose name is absent here is skipped
     * until prepare delivers it.
     */
    private val images = mutableMapOf<String, Bitmap>()

    fun prepare(term: String, onReady: () -> Unit) {
        if (wanted == term) return
        wanted = term
        // The names come from a fixed 390 by 844 frame at age 9, camera 0 and reduced set, so they
        // do not depend on the size later passed to draw.
        names = galleryFrame(term, 390f, 844f, 9f, 0f, true)
            .filterIsInstance<SeasonalPhoto>()
            .map { it.name }
            .distinct()
        // Cleared before the early returns, so a term with no photos, or one whose decode is still
        // running, shows no photos left over from the previous term.
        images.clear()
        if (names.isEmpty()) return
        // Cached bitmaps go into images at once; only names the cache lacks are left for the
        // background decode.
        val missing = names.filter { name ->
            bitmapCache.get(name)?.also { images[name] = it } == null
        }
        if (missing.isEmpty()) return
        decodeQueue.execute {
            val read = missing.mapNotNull { name ->
                val bitmap = bitmapCache.get(name) ?: runCatching {
                    app.assets.open("common/recall/season/$name.webp").use { input ->
                        BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply {
                            inPreferredConfig = Bitmap.Config.ARGB_8888
                            // snow is decoded at half width and half height, a quarter of the
                            // pixels.
                            if (name == "snow") inSampleSize = 2
                        })
                    }
                }.getOrNull()?.also { bitmapCache.put(name, it) }
                bitmap?.let { name to it }
            }
            main.post {
                // A newer prepare call changes wanted, so this result is discarded and onReady is
                // not called; the decoded bitmaps stay in the cache.
                if (wanted == term) {
                    images += read
                    onReady()
                }
            }
        }
    }

    fun draw(canvas: Canvas, term: String, w: Float, h: Float, age: Float, camera: Float, reduced: Boolean) {
        val frame = galleryFrame(term, w, h, age, camera, reduced)
        if (frame.isEmpty()) return
        val softEdge = term in galleryEdgeEnvelope
        // The soft edge needs an offscreen layer so that the DST_IN pass below fades only what
        // this frame drew, not what was already on the canvas.
        val save = if (softEdge) canvas.saveLayer(0f, 0f, w, h, null) else -1
        frame.forEach { layer ->
            when (layer) {
                is SeasonalLight -> drawLight(canvas, layer)
                is SeasonalPhoto -> drawPhoto(canvas, layer)
            }
        }
        if (softEdge) {
            // DST_IN keeps destination pixels scaled by the mask alpha, which ramps from 0 to 1
            // over the top 8.8 percent of h and back down over the bottom 8.8 percent.
            maskPaint.shader = LinearGradient(
                0f, 0f, 0f, h, edgeMask, edgePositions, Shader.TileMode.CLAMP
            )
            canvas.drawRect(0f, 0f, w, h, maskPaint)
            canvas.restoreToCount(save)
        }
    }

    private fun drawLight(canvas: Canvas, l: SeasonalLight) {
        if (l.alpha <= 0.002f || l.rx <= 0f || l.ry <= 0f) return
        paint.alpha = 255
        paint.colorFilter = null
        // The outer stop uses l.rgb unchanged, so an rgb with no alpha bits fades to fully
        // transparent at the ellipse edge.
        paint.shader = radial(
            l.x, l.y, l.rx, l.ry,
            intArrayOf(color(l.rgb, l.alpha), color(l.rgb, l.alpha * l.middleAlpha), l.rgb),
            floatArrayOf(0f, l.middle, 1f)
        )
        canvas.drawRect(l.x - l.rx, l.y - l.ry, l.x + l.rx, l.y + l.ry, paint)
        paint.shader = null
    }

    private fun drawPhoto(canvas: Canvas, p: SeasonalPhoto) {
        val bitmap = images[p.name] ?: return
        if (p.alpha <= 0.002f || p.width <= 0f || p.height <= 0f) return
        // Skips the card while its horizontal scale is within 0.008 of zero, where it would be
        // drawn nearly edge-on.
        if (-0.008f <= p.scaleX && p.scaleX <= 0.008f) return
        val x = p.x
        val y = p.y
        val width = p.width
        val height = p.height
        val layer = canvas.save()
        // The pivot is a fraction of the card, so pivotX 0.5 rotates and scales around its
        // horizontal center.
        val pivotX = x + width * p.pivotX
        val pivotY = y + height * p.pivotY
        canvas.rotate(p.rotate, pivotX, pivotY)
        canvas.scale(p.scaleX, p.scaleY, pivotX, pivotY)
        val bottom = y + height
        rect.set(x, y, x + width, bottom)
        val masked = p.mask != null || p.reveal != null
        // The masks below use DST_IN, so they need their own layer bounded by rect to clip only
        // this photo.
        val save = if (masked) canvas.saveLayer(rect, null) else -1
        paint.alpha = (unit(p.alpha) * 255f).roundToInt()
        paint.colorFilter = if (p.saturation == 1f && p.brightness == 1f) null else {
            // setSaturation overwrites the whole matrix, so the brightness post-concat does not
            // compound across calls.
            colorMatrix.setSaturation(p.saturation)
            brightnessMatrix.setScale(p.brightness, p.brightness, p.brightness, 1f)
            colorMatrix.postConcat(brightnessMatrix)
            ColorMatrixColorFilter(colorMatrix)
        }
        if (p.name == "snow") {
            // Snow is fitted inside the card and pinned to its bottom center: a 400 by 100 bitmap
            // in a 200 by 100 card gives fit 0.5 and is drawn 200 by 50 along the bottom.
            val fit = min(width / bitmap.width, height / bitmap.height)
            val snowWidth = bitmap.width * fit
            val snowHeight = bitmap.height * fit
            imageRect.set(x + (width - snowWidth) * 0.5f, bottom - snowHeight, x + (width + snowWidth) * 0.5f, bottom)
        } else {
            imageRect.set(rect)
        }
        if (p.refraction > 0.01f && canvas.isHardwareAccelerated) {
            // Bends the bitmap through a 10 by 9 vertex mesh, strongest at its center
            for (row in 0..8) {
                for (column in 0..9) {
                    val u = column / 9f
                    val v = row / 8f
                    // edge is 0 on every border and 1 at u = v = 0.5, so the outline stays put
                    // while the inside shifts up to 0.56 times refraction sideways and 0.24 times
                    // vertically.
                    val edge = 16f * u * (1f - u) * v * (1f - v)
                    val index = (row * 10 + column) * 2
                    mesh[index] = imageRect.left + imageRect.width() * u +
                        p.refraction * edge * 0.56f *
                        sin(v * 28f + u * 17f + p.phase * 13f)
                    mesh[index + 1] = imageRect.top + imageRect.height() * v +
                        p.refraction * edge * 0.24f *
                        sin(v * 76f - u * 19f + p.phase * 11f)
                }
            }
            // 9 and 8 are cell counts, one fewer than the vertex columns and rows.
            canvas.drawBitmapMesh(bitmap, 9, 8, mesh, 0, null, 0, paint)
        } else {
            canvas.drawBitmap(bitmap, null, imageRect, paint)
        }
        // The Paint is shared with drawLight and the next card, so alpha and filter are reset
        // before the mask passes.
        paint.alpha = 255
        paint.colorFilter = null
        // Keeps full alpha out to plateau, falls to alpha 168 by plateau + 0.32 (capped at 0.89)
        // and clears at the ellipse edge; plateau 0.4 gives stops 0, 0.4, 0.72, 1. The stops stay
        // ascending while plateau is at most 0.89.
        p.mask?.let { mask ->
            maskPaint.shader = radial(
                x + width * mask.x, y + height * mask.y,
                width * mask.rx, height * mask.ry,
                maskColors,
                floatArrayOf(0f, mask.plateau, (mask.plateau + 0.32f).coerceAtMost(0.89f), 1f)
            )
            canvas.drawRect(rect, maskPaint)
        }
        // The gradient runs from stop to stop + softness of the card height, measured down from
        // the top or up from the bottom; with clamping it keeps everything before the start and
        // clears everything past the end. Height 100, top origin, stop 0.3 and softness 0.1 keep
        // the top 30, fade out by 40 and hide the rest.
        p.reveal?.let { reveal ->
            val sign = if (reveal.fromBottom) -1f else 1f
            val origin = if (reveal.fromBottom) bottom else y
            val span = sign * height
            maskPaint.shader = LinearGradient(
                x, origin + span * reveal.stop, x, origin + span * (reveal.stop + reveal.softness),
                Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP
            )
            canvas.drawRect(rect, maskPaint)
        }
        // Restored in reverse order: the mask layer first, then the rotate and scale save.
        if (masked) canvas.restoreToCount(save)
        canvas.restoreToCount(layer)
    }

    private fun radial(
        x: Float,
        y: Float,
        rx: Float,
        ry: Float,
        colors: IntArray,
        stops: FloatArray
    ): RadialGradient {
        // Built as a unit circle at the origin and mapped by the local matrix onto an ellipse with
        // radii rx and ry centered at x, y.
        val gradient = RadialGradient(0f, 0f, 1f, colors, stops, Shader.TileMode.CLAMP)
        matrix.reset()
        matrix.setScale(rx, ry)
        matrix.postTranslate(x, y)
        gradient.setLocalMatrix(matrix)
        return gradient
    }

    private companion object {
        /**
         * One daemon thread shared by all instances, so decodes run one at a time in request order
         * and do not keep the process alive.
         */
        private val decodeQueue = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "Recall seasonal images").apply { isDaemon = true }
        }
        /**
         * Shared across instances and bounded at 12 MiB by each bitmap's allocated bytes; eviction
         * only removes the entry from this cache.
         */
        private val bitmapCache = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
        }
        private val maskColors = intArrayOf(
            Color.BLACK, Color.BLACK, (Color.BLACK and 0x00ffffff) or (168 shl 24), Color.TRANSPARENT
        )
        private val edgePositions = floatArrayOf(
            0f, 0.002f, 0.017f, 0.036f, 0.059f, 0.088f, 0.912f, 0.941f,
            0.964f, 0.983f, 0.998f, 1f
        )
        /**
         * Each fraction becomes black with that alpha, so 0.39 maps to alpha 99.
         */
        private val edgeMask = floatArrayOf(0f, 0f, 0.11f, 0.39f, 0.78f, 1f, 1f, 0.78f, 0.39f, 0.11f, 0f, 0f)
            .map { Color.BLACK and 0x00ffffff or ((it * 255f).roundToInt() shl 24) }
            .toIntArray()

        /**
         * ORs the clamped alpha into the top byte, so rgb is taken to carry no alpha bits of its
         * own; a = 0.5 gives 128.
         */
        private fun color(rgb: Int, a: Float) =
            rgb or ((unit(a) * 255f).roundToInt() shl 24)
    }
}
