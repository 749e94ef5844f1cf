package com.tencent.kuikly.core.views.ios

/**
 * Each case carries its string form in value, which differs from the case name in case.
 */
enum class UIBarAxis(val value: String) {
    Horizontal("horizontal"),
    Vertical("vertical"),
}
