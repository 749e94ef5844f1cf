package com.torsatra.k.recall

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.tencent.kuikly.core.render.android.expand.component.KRView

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
        // Hides this layer and its child surface from screen readers, since the layer is only
        // decoration.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    override fun setProp(propKey: String, propValue: Any): Boolean {
        if (propKey == "recallSeasonalFrame") {
            // Any value is passed on as its string form; the surface reads the frame format.
            layer.update(propValue.toString())
            return true
        }
        // Other keys fall through to the default handling in KRView.
        return super.setProp(propKey, propValue)
    }

    // 季节层只是装饰：命中全交给下层。
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
}
