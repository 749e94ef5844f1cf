/*
 * Draws a two-wash colour atmosphere as an Android View fed by text packets. update parses a comma
 * packet into an AtmosphereFrame, pushes its values into the RuntimeShader uniforms and
 * invalidates; onDraw then fills the view with the shader on hardware-accelerated canvases. When
 * the shader is unavailable or the canvas is software, it tints a halo PNG from assets twice
 * instead, scaled from source size to view size. A packet failing any check leaves the previous
 * frame untouched.
 */
package com.torsatra.k.recall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.RuntimeShader
import android.util.Log
import android.view.View

@SuppressLint("ViewConstructor")
internal class AtmosphereSurface(context: Context) : View(context) {
    private var frame: AtmosphereFrame? = null
    /**
     * A RuntimeShader source that fails to compile throws IllegalArgumentException; program then
     * stays null and onDraw only ever takes the bitmap path.
     */
    private val program = try {
        RuntimeShader(ATMOSPHERE_SHADER)
    } catch (error: IllegalArgumentException) {
        Log.w("XLRRecallSky", "Atmospheric shader unavailable; using the original wash asset", error)
        null
    }
    private val drawPaint = Paint().apply { shader = program }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val fallbackBounds = RectF()
    /**
     * Decoded only on the first fallback draw; a missing asset or failed decode yields null, and
     * the fallback then draws nothing.
     */
    private val fallbackMask by lazy {
        runCatching {
            context.assets.open("common/recall/smooth-halo.png")
                .use(BitmapFactory::decodeStream)
        }.getOrNull()
    }

    /**
     * The packet holds eleven fields: source width and height, then x, y and radius for washA and
     * for washB, then ground, first and second colours as decimal ints.
     */
    fun update(packet: String) {
        val values = packet.split(',')
        if (values.size != 11) return
        val numbers = FloatArray(8)
        for (index in numbers.indices) {
            // An unparsable, NaN or infinite value returns before frame is touched.
            numbers[index] = values[index].toFloatOrNull() ?: return
            if (!numbers[index].isFinite()) return
        }
        // Zero sizes or radii would divide by zero in the shader's halo and in onDraw's scale.
        if (numbers[0] <= 0f || numbers[1] <= 0f || numbers[4] <= 0f || numbers[7] <= 0f) return
        frame = AtmosphereFrame(
            numbers,
            values[8].toIntOrNull() ?: return,
            values[9].toIntOrNull() ?: return,
            values[10].toIntOrNull() ?: return,
        ).also {
            // Uniforms are set only after every field has parsed, so a bad packet never leaves the
            // shader half updated.
            program?.apply {
                setFloatUniform("sourceSize", numbers[0], numbers[1])
                setFloatUniform("washA", numbers[2], numbers[3], numbers[4])
                setFloatUniform("washB", numbers[5], numbers[6], numbers[7])
                // Colours may arrive as signed decimal ints; setRgb reads only the low 24 bits, so
                // any alpha byte is ignored.
                setRgb("groundRgb", it.background)
                setRgb("firstRgb", it.first)
                setRgb("secondRgb", it.second)
            }
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val current = frame ?: return
        if (width <= 0 || height <= 0) return
        if (program != null && canvas.isHardwareAccelerated) {
            // viewSize is set on each draw because the view may resize after the last packet; the
            // shader divides sourceSize by it to map pixels back to source coordinates.
            program.setFloatUniform("viewSize", width.toFloat(), height.toFloat())
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), drawPaint)
            return
        }
        val mask = fallbackMask ?: return
        val values = current.geometry
        canvas.save()
        // Washes are positioned in source units, so scaling maps them onto the view: source
        // 400x800 in a 1080x2160 view scales both axes by 2.7.
        canvas.scale(width / values[0], height / values[1])
        // Alphas 51 and 24 out of 255 are about 0.20 and 0.094, close to the shader's 0.20 and
        // 0.095 wash weights.
        drawWash(canvas, mask, values[2], values[3], values[4], current.first, 51)
        drawWash(canvas, mask, values[5], values[6], values[7], current.second, 24)
        canvas.restore()
    }

    private fun drawWash(
        canvas: Canvas,
        mask: Bitmap,
        x: Float,
        y: Float,
        radius: Float,
        ink: Int,
        alpha: Int,
    ) {
        fallbackBounds.set(x - radius, y - radius, x + radius, y + radius)
        bitmapPaint.alpha = alpha
        // Forcing the alpha byte to ff makes the tint opaque; SRC_IN keeps the mask's alpha shape
        // with the ink colour, and the paint alpha sets the overall strength.
        bitmapPaint.colorFilter = PorterDuffColorFilter(0xff000000.toInt() or ink, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(mask, null, fallbackBounds, bitmapPaint)
    }

    /**
     * Splits a packed colour into 0–1 channels: 0x336699 becomes 0.2, 0.4, 0.6.
     */
    private fun RuntimeShader.setRgb(uniform: String, rgb: Int) {
        setFloatUniform(
            uniform,
            ((rgb ushr 16) and 0xff) / 255f,
            ((rgb ushr 8) and 0xff) / 255f,
            (rgb and 0xff) / 255f,
        )
    }
}

/**
 * halo is 1 at the wash centre and falls to 0 at its radius: at half the radius it gives 0.75^2.8
 * ≈ 0.447. At washA's centre the colour is 80% ground and 20% first. Pixels outside both washes
 * return the exact ground colour with no dithering; elsewhere a per-pixel threshold is added
 * before flooring to 8 bits, which breaks up banding in the faint gradients.
 */
private const val ATMOSPHERE_SHADER =
    """
    uniform float2 sourceSize;
    uniform float2 viewSize;
    uniform float3 washA;
    uniform float3 washB;
    uniform float3 groundRgb;
    uniform float3 firstRgb;
    uniform float3 secondRgb;

    float halo(float2 point, float3 wash) {
        float2 unit = (point - wash.xy) / wash.z;
        // Continuous source curve of smooth-halo.png, before its 8-bit alpha sampling.
        return pow(max(0.0, 1.0 - dot(unit, unit)), 2.8);
    }

    half4 main(float2 physicalPixel) {
        float2 point = physicalPixel * (sourceSize / viewSize);
        float a = 0.20 * halo(point, washA);
        float b = 0.095 * halo(point, washB);
        if (a + b == 0.0) return half4(half3(groundRgb), 1.0);
        float3 color = mix(mix(groundRgb, firstRgb, a), secondRgb, b);
        // Jimenez's interleaved gradient noise: anchored to the viewport's physical pixels,
        // not to a wash center or to time. Use one threshold for RGB, on the opaque result.
        float2 pixel = floor(physicalPixel);
        float threshold = fract(52.9829189 * fract(dot(pixel, float2(0.06711056, 0.00583715))));
        float3 code = floor(clamp(color, 0.0, 1.0) * 255.0 + threshold);
        return half4(half3(code / 255.0), 1.0);
    }
"""
