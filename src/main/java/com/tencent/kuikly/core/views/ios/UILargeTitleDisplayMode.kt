package com.tencent.kuikly.core.views.ios

/**
 * Each case carries its string form in value, which differs from the case name in case.
 */
enum class UILargeTitleDisplayMode(val value: String) {
    Automatic("automatic"),
    Always("always"),
    Never("never"),
}
