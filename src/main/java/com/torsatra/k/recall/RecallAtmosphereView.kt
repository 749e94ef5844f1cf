/*
 * Hosts a full-size atmosphere layer inside a KRView: on API 33 and above it is an
 * AtmosphereSurface that gets the recallAtmosphere prop as a string, and below that it is a plain
 * View. Other props fall through to the base class.
 */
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
     * This SDK check must match the one in setProp, or the cast to AtmosphereSurface there fails.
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    (atmosphere as AtmosphereSurface).update(propValue.toString())
                }
                // The prop counts as handled even below API 33, where its value is dropped.
                true
            }
            else -> {
                super.setProp(propKey, propValue)
            }
        }

    // 不接收任何触摸事件，让点击穿透到下层。
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
}
