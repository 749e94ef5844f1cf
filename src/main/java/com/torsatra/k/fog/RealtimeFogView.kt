/*
 * Hosts a full-size fog layer inside a Kuikly view. On API 33 and up the child is a FogSurface
 * that takes the fogSkin and fogMoving props. Below that, it is an empty View and those props fall
 * through to the base class. Because touches are refused and the view is hidden from
 * accessibility, it serves only as a backdrop.
 */
package com.torsatra.k.fog

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.tencent.kuikly.core.render.android.expand.component.KRView

/**
 * 雾氛围 KuiklyX View。
 *
 * API 33+: 内部使用 [FogSurface] 绘制雾。
 * API < 33: 退化为空 View。
 *
 * 本 View 自身不吃触摸。
 */
class RealtimeFogView(context: Context) : KRView(context) {

    // API<33 用空 View 占位不出画。
    private val fog: View =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) FogSurface(context)
        else View(context)

    init {
        addView(fog, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // 本 View 自身不吃触摸，也不参与无障碍。
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun setProp(propKey: String, propValue: Any): Boolean {
        // This is the same version check used when creating fog, so the casts to FogSurface below
        // cannot fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when (propKey) {
                // 皮肤（[FogSurface.setSkin]）
                "fogSkin" -> { (fog as FogSurface).setSkin(propValue.toString()); return true }
                // 移动：true / false（[FogSurface.setMoving]）
                "fogMoving" -> { (fog as FogSurface).setMoving(propValue.toString() == "true"); return true }
            }
        }
        return super.setProp(propKey, propValue)
    }

    /**
     * 本 View 自身不吃触摸，事件一律不分发。
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
}
