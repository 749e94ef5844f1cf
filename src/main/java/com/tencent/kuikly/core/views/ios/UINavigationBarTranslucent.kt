/*
 * Enumerates the bar translucency settings, with auto as a third choice beside yes and no.
 */
package com.tencent.kuikly.core.views.ios

enum class UINavigationBarTranslucent(val value: String) {
    Auto("auto"),
    Yes("yes"),
    No("no"),
}
