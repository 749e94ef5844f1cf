/*
 * A custom View that draws an animated seasonal backdrop, chosen by a term string that arrives
 * through update. update parses the packet, restarts the animation clock when the term changes,
 * and invalidates the view. onDraw then advances age by the real time since the previous frame and
 * draws in dp units. It draws either the equinox washes, the frost bitmaps or the gallery's
 * drawing for that term. A last value of zero means the next frame adds no time, and the lifecycle
 * callbacks set it to zero so time spent detached or hidden is not counted. New frames are
 * scheduled only while age is below the term's duration.
 */
package com.torsatra.k.recall

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.roundToInt

internal class SeasonalSurface(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val maskPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    private val rect = RectF()
    private val path = Path()
    private val shaderMatrix = Matrix()
    private var term = ""
    private val gallery = RecallSeasonalGallery(context)
    private var camera = 0f
    private var reduced = false
    private var moving = false
    private var age = 0f
    private var last = 0L
    /**
     * Loaded and cut once, on first use. A cut whose bitmap is missing maps to null and is skipped
     * in drawFrost.
     */
    private val frost: Map<String, Bitmap?> by lazy {
        frostCuts.associate { cut ->
            cut.name to weatherBitmap(context, cut.name)?.let { cutFrost(it, cut) }
        }
    }

    // Packet format: term,camera,reduced,moving
    fun update(packet: String) {
        val parts = packet.split(',')
        if (parts.size != 4) return
        // A camera value that is not a finite number drops the whole packet before any field is
        // changed.
        val nextCamera = parts[1].toFloatOrNull()?.takeIf(Float::isFinite) ?: return
        // A new term restarts age and the frame clock. prepare is given a callback that
        // invalidates the view.
        if (term != parts[0]) {
            term = parts[0]
            age = 0f
            last = 0L
            gallery.prepare(term) { invalidate() }
        }
        camera = nextCamera
        reduced = parts[2] == "true"
        val nextMoving = parts[3] == "true"
        // Setting last to zero makes the next frame add no time, so a pause between packets is not
        // counted as one big step.
        if (nextMoving != moving || reduced) last = 0L
        moving = nextMoving
        invalidate()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); last = 0L; invalidate() }
    override fun onDetachedFromWindow() { last = 0L; super.onDetachedFromWindow() }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        last = 0L
        if (visibility == VISIBLE) invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0 || !isShown) { last = 0L; return }
        val w = width / density
        val h = height / density
        val now = SystemClock.elapsedRealtimeNanos()
        // Each step is capped. Frames 16 ms apart add 0.016 s, but a 200 ms stall adds only 0.055
        // s.
        val step = if (moving && !reduced && last > 0L) ((now - last) / 1_000_000_000.0).toFloat().coerceIn(0f, .055f) else 0f
        last = if (moving && !reduced) now else 0L
        age += step
        canvas.save()
        canvas.scale(density, density)
        when (term) {
            "秋分" -> drawEquinox(canvas, w, h)
            "霜降" -> drawFrost(canvas, w, h)
            else -> gallery.draw(canvas, term, w, h, age, camera, reduced)
        }
        canvas.restore()
        // Scheduling stops once age reaches the term's duration. A term with no gallerySeconds
        // entry gets 0 and is never re-scheduled.
        if ((term == "秋分" && age < EQUINOX_SECONDS) || (term == "霜降" && age < 3.14f) || age < (gallerySeconds[term] ?: 0f)) {
            if (moving && !reduced && windowVisibility == VISIBLE && isAttachedToWindow) postInvalidateOnAnimation()
        }
    }

    private fun drawEquinox(canvas: Canvas, w: Float, h: Float) {
        canvas.drawColor(0xFF101B2A.toInt())
        val progress = equinoxProgress(age, reduced)
        if (progress <= 0f) return
        val wasDither = paint.isDither
        paint.isDither = true
        for (wash in equinoxWashes) {
            // Each stop's alpha is the wash alpha times progress times that stop's falloff.
            val colors = IntArray(equinoxFalloff.size) { index -> tinted(wash.rgb, wash.alpha * progress * equinoxFalloff[index]) }
            // The gradient has radius 1 at the origin. The matrix stretches it to an ellipse and
            // moves it. For example, rx of .5 on a 400 dp width gives a 200 dp horizontal radius.
            paint.shader = RadialGradient(0f, 0f, 1f, colors, equinoxStops, Shader.TileMode.CLAMP).apply {
                shaderMatrix.reset()
                shaderMatrix.setScale(wash.rx * w, wash.ry * h)
                shaderMatrix.postTranslate(wash.x * w, wash.y * h)
                setLocalMatrix(shaderMatrix)
            }
            canvas.drawRect(0f, 0f, w, h, paint)
        }
        // The paint is shared, so its shader and dither are put back.
        paint.shader = null
        paint.isDither = wasDither
    }

    private fun drawFrost(canvas: Canvas, w: Float, h: Float) {
        val brightness = mix(.77f, 1.03f, night(camera))
        // Scales only the RGB channels, leaving alpha as it is.
        paint.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setScale(brightness, brightness, brightness, 1f) })
        for (cut in frostCuts) {
            val bitmap = frost[cut.name] ?: continue
            val pose = frostPose(cut, w, h, age, camera, reduced)
            // A cut is skipped when grow plus softness is not above zero.
            if (pose.grow + cut.softness <= 0f) continue
            val side = cut.name == "frost-side"
            rect.set(pose.x, pose.y, pose.x + pose.w, pose.y + pose.h)
            val layer = pose.grow < 1f
            // A partly grown cut is drawn in its own layer, so the DST_IN mask trims only this
            // bitmap.
            val count = if (layer) canvas.saveLayer(rect, null) else -1
            paint.alpha = (pose.photoAlpha * 255f).roundToInt()
            canvas.drawBitmap(bitmap, null, rect, paint)
            if (layer) {
                val front = pose.grow + cut.softness
                maskPaint.shader = if (side) {
                    // With width 100, grow .4 and softness .2, the side cut is opaque up to x+40
                    // and clear from x+60.
                    LinearGradient(pose.x + pose.w * pose.grow, pose.y, pose.x + pose.w * front, pose.y, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP)
                } else {
                    // Other cuts reveal from the bottom edge upward.
                    LinearGradient(pose.x, pose.y + pose.h * (1f - pose.grow), pose.x, pose.y + pose.h * (1f - front), Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP)
                }
                canvas.drawRect(rect, maskPaint)
                canvas.restoreToCount(count)
            }
        }
        // Puts back the alpha and filter so later draws with this paint are not faded or tinted.
        paint.alpha = 255
        paint.colorFilter = null
    }

}
