/*
 * Decodes an event payload into an index. A payload that is not a JSONObject, or that lacks an
 * index value, yields 0.
 */
package com.tencent.kuikly.core.views.ios

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

public data class ValueChangedParams(public val index: Int) {
    public companion object {
        public fun decode(params: Any?): ValueChangedParams {
            val obj = params as? JSONObject ?: JSONObject()
            return ValueChangedParams(obj.optInt("index", 0))
        }
    }
}
