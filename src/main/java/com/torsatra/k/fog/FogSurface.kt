/*
 * Draws an animated fog effect by painting an AGSL runtime shader over the whole view, which takes
 * no clicks and is hidden from accessibility. A self-reposting Runnable advances phaseSeconds by
 * measured elapsed time and invalidates about every 33 ms while motion is on and the view is
 * visible, and onDraw feeds the resolution and time uniforms. When motion is turned off,
 * freezeToBitmap stores the skin's seed and phase in SharedPreferences, renders one frame on a
 * background thread, and posts a software copy back to the main looper, which onDraw then draws
 * instead of the shader. discardSnapshot bumps snapshotVersion on skin, size, motion and
 * attachment changes so that a late background result is recycled rather than shown. If the shader
 * fails to compile, shader stays null and nothing is drawn.
 */
package com.torsatra.k.fog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.HardwareRenderer
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import java.util.concurrent.Executors
import kotlin.random.Random

internal class FogSurface(context: Context) : View(context) {
    /**
     * Holds "<skin>_seed" and "<skin>_phase" floats, written when a frame is frozen and read back
     * by setSkin, so a skin resumes from its last frozen noise layout and time.
     */
    private val savedFrames = context.getSharedPreferences("xlr_fog_frames", Context.MODE_PRIVATE)
    /**
     * Starts empty so that the setSkin("bw") call in init is not skipped by the equality check.
     */
    private var skinKey = ""
    /**
     * Null when AGSL compilation failed; every drawing and snapshot path checks it before use.
     */
    private val shader: RuntimeShader?
    private val paint: Paint
    /**
     * Starts true, so the view animates until setMoving(false) is called.
     */
    private var moving = true
    /**
     * Accumulated animation time in seconds, kept as a Double and converted to Float only where it
     * is passed as the "time" uniform.
     */
    private var phaseSeconds = 0.0
    /**
     * Zero means there is no previous tick, so the next tick only records the time and paused
     * intervals are never added to the phase.
     */
    private var previousNanos = 0L
    private var loggedDraw = false
    /**
     * This random value only reaches the shader once in init; setSkin replaces it straight away
     * with a stored or newly drawn seed.
     */
    private var seed = Random.nextFloat() * 100f
    /**
     * Software copy shown while paused; set only by a snapshot whose version still matched when it
     * returned to the main thread.
     */
    private var frozenBitmap: Bitmap? = null
    /**
     * Blocks repeated snapshot requests until discardSnapshot resets it; it stays set after a
     * failed render, so a failure is not retried on its own.
     */
    private var snapshotAttempted = false
    /**
     * Each snapshot captures this value, and a result is used only if the value is unchanged when
     * it comes back.
     */
    private var snapshotVersion = 0
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private val tick = object : Runnable {
        override fun run() {
            // The tick stops itself when any condition fails and clears previousNanos, so the gap
            // before it is posted again is not counted as motion.
            if (!isAttachedToWindow || !isShown || windowVisibility != VISIBLE || !moving || shader == null) {
                previousNanos = 0L
                return
            }
            val now = SystemClock.elapsedRealtimeNanos()
            // For example, ticks at 1_000_000_000 ns and 1_033_000_000 ns add 0.033 s to
            // phaseSeconds.
            if (previousNanos != 0L) phaseSeconds += (now - previousNanos) / 1_000_000_000.0
            previousNanos = now
            invalidate()
            // A 33 ms delay aims at roughly 30 frames per second; the real rate depends on how
            // busy the main thread is.
            postDelayed(this, 33L)
        }
    }

    init {
        // Compilation happens once per view; a source error surfaces as IllegalArgumentException
        // and leaves shader null.
        shader = try {
            RuntimeShader(SOURCE).also {
                it.setFloatUniform("seed", seed)
                Log.i(TAG, "AGSL compiled: realtime density, no PNG")
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "AGSL compilation failed", e)
            null
        }
        // This paint carries the live shader; a successful snapshot sets its shader to null, and
        // discardSnapshot puts it back.
        paint = Paint().apply { shader = this@FogSurface.shader }
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Through setSkin, this also loads the stored seed and phase and sets the palette and
        // strength uniforms.
        setSkin("bw")
    }

    /**
     * Has no effect for the current skin. Otherwise it loads the skin's saved seed and phase, or a
     * new random seed and phase zero when none are stored, and throws away any snapshot.
     */
    fun setSkin(skin: String) {
        if (skinKey == skin) return
        skinKey = skin
        seed = savedFrames.getFloat("${skin}_seed", Random.nextFloat() * 100f)
        phaseSeconds = savedFrames.getFloat("${skin}_phase", 0f).toDouble()
        shader?.let {
            it.setFloatUniform("seed", seed)
            applyPalette(it, skin)
        }
        discardSnapshot()
        // discardSnapshot has just cleared snapshotAttempted, so a paused view takes a fresh
        // snapshot with the new skin.
        if (!moving) freezeToBitmap()
        invalidate()
    }

    /**
     * Shared by the live shader and the one-off snapshot shader so that both render a skin the
     * same way.
     */
    private fun applyPalette(program: RuntimeShader, skin: String) {
        val colors = when (skin) {
            "dh" -> intArrayOf(0xA96F53, 0x698D7D, 0x647F99)
            "qing" -> intArrayOf(0x639F94, 0x819FB2, 0x729C9B)
            "hei" -> intArrayOf(0xACACAC, 0x686868, 0x959595)
            "dou" -> intArrayOf(0xA8746A, 0xB8969D, 0xBD9388)
            "xuan" -> intArrayOf(0xC0A587, 0xB8AA97, 0xC8B89F)
            "glass" -> intArrayOf(0xDF9EC4, 0x94B5EB, 0xB497DB)
            "mg" -> intArrayOf(0xC69A59, 0x577392, 0xAD7955)
            else -> intArrayOf(0x242424, 0xFFFFFF, 0x888888)
        }
        // Each 0xRRGGBB value is split into three 0..1 floats and bound to color1, color2 and
        // color3 in order; for example 0x888888 gives 136/255 ≈ 0.533 for each channel.
        colors.forEachIndexed { index, color ->
            program.setFloatUniform(
                "color${index + 1}",
                (color shr 16 and 0xff) / 255f,
                (color shr 8 and 0xff) / 255f,
                (color and 0xff) / 255f
            )
        }
        // Scales the shader's output alpha. "bw" uses the fallback palette but keeps its own 0.16,
        // and only unlisted skins get 0.42.
        program.setFloatUniform("strength", when (skin) {
            "bw" -> 0.16f
            "dh" -> 0.30f
            "hei" -> 0.18f
            "qing" -> 0.33f
            "dou" -> 0.33f
            "xuan" -> 0.10f
            "glass" -> 0.33f
            "mg" -> 0.28f
            else -> 0.42f
        })
        // relief is always 1 from this code, so the shader's smoke takes its rotated, curl-warped
        // path and every mix(…, relief) uses its second value.
        program.setFloatUniform("relief", 1f)
    }

    /**
     * Logs before the equality check, so repeated calls with the same value are logged too.
     * Pausing freezes a frame, and resuming drops the snapshot, which also restores the live
     * shader on the paint.
     */
    fun setMoving(enabled: Boolean) {
        Log.i(TAG, "motion=$enabled")
        if (moving == enabled) return
        moving = enabled
        // freezeToBitmap removes the tick itself; restartClock then posts it again only when
        // motion is on.
        if (enabled) discardSnapshot() else freezeToBitmap()
        restartClock()
        invalidate()
    }

    /**
     * Always cancels any pending tick before deciding to post one, so at most one tick chain runs
     * at a time.
     */
    private fun restartClock() {
        removeCallbacks(tick)
        previousNanos = 0L
        if (moving && isAttachedToWindow && isShown && windowVisibility == VISIBLE) post(tick)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartClock()
        // A paused view takes its snapshot here, because freezeToBitmap does nothing while
        // detached and a detach discards the previous bitmap.
        if (!moving) freezeToBitmap()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        previousNanos = 0L
        // Bumps the version, so a render still running in the background is recycled when it
        // returns.
        discardSnapshot()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The old bitmap was rendered for the old size, so it is dropped and a paused view renders
        // a new one.
        discardSnapshot()
        if (!moving) freezeToBitmap()
    }

    private fun discardSnapshot() {
        // Invalidates every snapshot still running, because their captured version no longer
        // matches.
        snapshotVersion++
        snapshotAttempted = false
        frozenBitmap = null
        paint.shader = shader
    }

    private fun freezeToBitmap() {
        removeCallbacks(tick)
        previousNanos = 0L
        // Returns without rendering while moving, when a snapshot is already pending or done, when
        // the view has no size or is detached, or when there is no shader.
        if (moving || snapshotAttempted || width <= 0 || height <= 0 || shader == null || !isAttachedToWindow) return
        snapshotAttempted = true
        // Values are captured here so that the background thread never reads view fields that the
        // main thread changes.
        val version = snapshotVersion
        val skin = skinKey
        val currentSeed = seed
        val currentPhase = phaseSeconds.toFloat()
        // Caps the longer side at 2048 px. For example, a 1080x2400 view gives a scale of
        // 2048/2400 ≈ 0.853 and a 921x2048 snapshot, while 1080x1920 keeps a scale of 1.
        val scale = minOf(1f, 2048f / maxOf(width, height))
        val snapshotWidth = (width * scale).toInt().coerceAtLeast(1)
        val snapshotHeight = (height * scale).toInt().coerceAtLeast(1)
        // Saves the frozen seed and phase for this skin before rendering, so setSkin can later
        // restore exactly this frame.
        savedFrames.edit()
            .putFloat("${skin}_seed", currentSeed)
            .putFloat("${skin}_phase", currentPhase)
            .apply()
        // The single worker thread runs snapshot renders one after another.
        SNAPSHOT_EXECUTOR.execute {
            val result = runCatching {
                renderFrozenFrame(snapshotWidth, snapshotHeight, skin, currentSeed, currentPhase)
            }
            MAIN.post {
                // Stale, resumed or detached: the rendered bitmap is recycled and never shown.
                if (version != snapshotVersion || moving || !isAttachedToWindow) {
                    result.getOrNull()?.recycle()
                    return@post
                }
                result.onSuccess {
                    frozenBitmap = it
                    // Once a bitmap exists, the paint stops running the shader; onDraw draws the
                    // bitmap while paused.
                    paint.shader = null
                    invalidate()
                    Log.i(TAG, "frozen bitmap ${snapshotWidth}x${snapshotHeight} skin=$skin phase=$currentPhase; tick stopped, shader bypassed")
                }.onFailure { Log.e(TAG, "snapshot failed; motion clock remains stopped", it) }
            }
        }
    }

    /**
     * Runs on the snapshot thread and builds its own RuntimeShader, so it never touches the live
     * shader's uniforms, which onDraw changes on the main thread.
     */
    private fun renderFrozenFrame(
        width: Int,
        height: Int,
        skin: String,
        seed: Float,
        phase: Float
    ): Bitmap {
        // One RGBA_8888 image whose buffer the GPU can both render into and sample from.
        val reader = ImageReader.newInstance(
            width,
            height,
            PixelFormat.RGBA_8888,
            1,
            HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
        )
        val node = RenderNode("FrozenFog")
        val renderer = HardwareRenderer()
        try {
            renderer.setOpaque(false)
            renderer.setSurface(reader.surface)
            renderer.setContentRoot(node)
            node.setPosition(0, 0, width, height)
            // A fresh compile of SOURCE; a compile error throws here and ends up as the failure
            // that runCatching catches.
            val frozenShader = RuntimeShader(SOURCE)
            applyPalette(frozenShader, skin)
            frozenShader.setFloatUniform("seed", seed)
            frozenShader.setFloatUniform("time", phase)
            frozenShader.setFloatUniform("resolution", width.toFloat(), height.toFloat())
            val canvas = node.beginRecording()
            val brushPaint = Paint().apply { shader = frozenShader }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), brushPaint)
            node.endRecording()
            // Waiting for present makes syncAndDraw block until the frame has reached the
            // ImageReader, so acquireNextImage can return it.
            renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
            // The image and its buffer are closed by use, and the wrapped hardware bitmap is
            // recycled after copying. Only the ARGB_8888 copy outlives this call.
            return (reader.acquireNextImage() ?: error("No frozen fog image")).use { image ->
                val buffer = image.hardwareBuffer ?: error("No frozen fog buffer")
                buffer.use {
                    val wrapped = Bitmap.wrapHardwareBuffer(it, ColorSpace.get(ColorSpace.Named.SRGB))
                        ?: error("Cannot wrap frozen fog buffer")
                    try {
                        wrapped.copy(Bitmap.Config.ARGB_8888, false) ?: error("Cannot copy frozen fog bitmap")
                    } finally {
                        wrapped.recycle()
                    }
                }
            }
        } finally {
            // Runs on success and on failure, releasing the renderer, display list and reader
            // before any exception reaches runCatching.
            renderer.destroy()
            node.discardDisplayList()
            reader.close()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Starts or stops the tick to match the new visibility; while paused it only cancels.
        restartClock()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        restartClock()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        val frozen = frozenBitmap
        if (!moving && frozen != null) {
            // The snapshot may be downscaled, so it is stretched back to the full view; a 921x2048
            // frame fills 1080x2400.
            canvas.drawBitmap(frozen, null, Rect(0, 0, width, height), bitmapPaint)
            return
        }
        // While paused and waiting for the snapshot, the shader still draws one still frame at the
        // saved phaseSeconds.
        val program = shader ?: return
        program.setFloatUniform("resolution", width.toFloat(), height.toFloat())
        program.setFloatUniform("time", phaseSeconds.toFloat())
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // At 30 fps, a progress line is logged about every 10 seconds.
        drawnFrames++
        if (drawnFrames % 300 == 0) Log.i(TAG, "frames=$drawnFrames time=${phaseSeconds.toFloat()} motion=$moving")
        if (!loggedDraw) {
            Log.i(TAG, "drawing ${width}x$height, hardware=${canvas.isHardwareAccelerated}, target=30fps")
            loggedDraw = true
        }
    }

    private var drawnFrames = 0

    /**
     * SOURCE outputs premultiplied color and alpha = strength * (1 - exp(-1.15 * total)); with
     * total 1 and strength 0.16 this is about 0.16 * 0.683 ≈ 0.109. wander picks new seeded
     * destinations every 26, 31 or 29 seconds of time.
     */
    private companion object {
        private const val TAG = "XLRFOG"
        /**
         * Snapshot results are posted through this main-looper handler, so all view state is
         * changed only on the main thread.
         */
        private val MAIN = Handler(Looper.getMainLooper())
        /**
         * The thread is a daemon, so a render still pending does not keep the process alive.
         */
        private val SNAPSHOT_EXECUTOR = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "FogSnapshot").apply { isDaemon = true }
        }

        // AGSL fog: layered value noise, each cloud drifting toward seeded random destinations.
        private const val SOURCE = """
            uniform float2 resolution;
            uniform float time;
            uniform float3 color1;
            uniform float3 color2;
            uniform float3 color3;
            uniform float strength;
            uniform float relief;
            uniform float seed;

            float hash(float3 p) {
                p = fract(p * 0.1031);
                p += dot(p, p.yzx + 33.33);
                return fract((p.x + p.y) * p.z);
            }
            float noise3(float3 p) {
                float3 i = floor(p);
                float3 f = fract(p);
                f = f*f*f*(f*(f*6.0-15.0)+10.0);
                return mix(
                    mix(mix(hash(i), hash(i+float3(1,0,0)), f.x),
                        mix(hash(i+float3(0,1,0)), hash(i+float3(1,1,0)), f.x), f.y),
                    mix(mix(hash(i+float3(0,0,1)), hash(i+float3(1,0,1)), f.x),
                        mix(hash(i+float3(0,1,1)), hash(i+float3(1,1,1)), f.x), f.y), f.z);
            }
            float density(float3 p) {
                return 0.76*noise3(p) + 0.19*noise3(p*1.93+5.7)
                     + 0.05*noise3(p*3.71+13.1);
            }
            // Independent random destinations, smoothly joined: no orbital loop,
            // no per-frame random flicker. Travel spans the viewport, not a corner.
            float2 wander(float seconds, float period, float id) {
                float segment = floor(seconds/period);
                float f = fract(seconds/period);
                f = f*f*f*(f*(f*6.0-15.0)+10.0);
                float2 start = float2(hash(float3(segment,id,seed)),hash(float3(segment,id+9.7,seed)));
                float2 finish = float2(hash(float3(segment+1.0,id,seed)),hash(float3(segment+1.0,id+9.7,seed)));
                return (mix(start,finish,f)-0.5)*2.4;
            }
            float smoke(float3 p) {
                if (relief < 0.5) return density(p);
                // Rotated coordinates and independently warped interiors break
                // smooth round islands into branching, dissolving concentrations.
                p.xy = float2(p.x*0.86-p.y*0.51,p.x*0.51+p.y*0.86);
                float2 curl = float2(noise3(p*1.1+3.7),noise3(p*1.1+9.2))-0.5;
                p.xy += curl*1.1;
                float broad = 0.57*noise3(p) + 0.28*noise3(p*1.87+5.7)
                            + 0.11*noise3(p*3.4+13.1) + 0.04*noise3(p*5.8+21.3);
                float breaks = noise3(float3(p.xy*2.1,p.z*0.7+17.4));
                return broad - 0.13*smoothstep(0.45,0.8,breaks);
            }
            half4 main(float2 coord) {
                float2 uv = coord / resolution.y;
                float t = time * 0.045;
                float2 p = uv * mix(3.2,4.6,relief);
                float2 bend = float2(
                    noise3(float3(p*0.7+2.1,t*0.6)),
                    noise3(float3(p*0.7+8.3,t*0.6+4.2))) - 0.5;
                // A broad evolving current, without high-frequency folds.
                p += bend * (0.65 + 0.55*relief);
                p += relief*0.16*float2(sin(p.y*1.6+t*0.9),sin(p.x*1.4-t*0.7));
                float lo = mix(0.22,0.26,relief);
                float hi = mix(0.86,0.72,relief);
                float2 travelScale = float2(resolution.x/resolution.y,1.0)*4.6;
                float2 wa = relief*wander(time,26.0,1.3)*travelScale;
                float2 wb = relief*wander(time+7.0,31.0,8.9)*travelScale;
                float2 wc = relief*wander(time+15.0,29.0,17.2)*travelScale;
                float a = smoothstep(lo,hi,smoke(float3(p-wa+float2(t*0.55,-t*0.35),t)));
                float b = smoothstep(lo,hi,smoke(float3(p*0.87-wb+float2(5.4-t*0.40,2.6+t*0.28),t+7.3)));
                float c = smoothstep(lo+0.04,hi+0.02,smoke(float3(p*0.72-wc+float2(9.2+t*0.32,6.1-t*0.20),t*0.8+15.7)));
                // Broad soft concentrations with clear gaps: avoid an even pastel wash.
                a *= a;
                b *= b;
                c *= c;
                c *= mix(1.0,0.72,relief); // Warm ochre remains a smaller supporting current.
                float total = a+b+c+0.001;
                float alpha = strength * (1.0-exp(-1.15*total));
                float3 color = (color1*a+color2*b+color3*c)/total;
                // Same-hue darkening INSIDE dense fog, never an outline/drop shadow.
                float core = smoothstep(0.30,1.25,total);
                float depth = noise3(float3(p*0.8+4.7,t*0.85+3.1));
                color *= 1.0-relief*core*(0.08+0.12*depth);
                return half4(color*alpha,alpha);
            }
        """
    }
}
