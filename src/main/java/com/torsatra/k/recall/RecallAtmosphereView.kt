package com.torsatra.k.recall

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import com.tencent.kuikly.core.render.android.expand.component.KRView

/**
 * 苏醒图层：Android 13+ 用 [AtmosphereSurface] 绘制，更低版本只放一个空白 View。
 * 不可点击、不进入辅助功能树。
 */
internal class RecallAtmosphereView(
    context: Context,
) : KRView(context) {
    /**
     * The declared type is View, so setProp needs the same version check before casting.
     */
    private val atmosphere =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AtmosphereSurface(context)
        } else {
            View(context)
        }

    init {
        addView(atmosphere, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    override fun setProp(
        propKey: String,
        propValue: Any,
    ): Boolean =
        when (propKey) {
            "recallAtmosphere" -> {
                // Below Android 13 the child is a plain View, and this cast would throw.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    (atmosphere as AtmosphereSurface).update(propValue.toString())
                }
                // Returns true even when ignored, so the prop never reaches super.
                true
            }
            else -> {
                super.setProp(propKey, propValue)
            }
        }

    // 不接收任何触摸事件，让点击穿透到下层。
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
}

/**
 * Wash z is the radius; x and y are in sourceSize units, and pixels are scaled into that space.
 * Dither example: 0.5 * 255 = 127.5, plus a threshold in [0, 1), floors to 127 or 128 about
 * equally often.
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
