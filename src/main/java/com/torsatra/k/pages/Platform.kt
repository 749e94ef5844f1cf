/*
 * Keeps host-injected callbacks and platform values in one shared singleton. Every callback starts
 * as null until the host assigns it, so callers must handle the unassigned case. Plain fields hold
 * screen size, package and version data. The delegated fields are observable state, so Compose UI
 * can react to changes in the keyboard and recall settings.
 */
package com.torsatra.k.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 平台桥：由宿主注入的平台回调与状态；未注入的回调为 null。
 */
internal object Platform {
    var get: ((String) -> String?)? = null
    var put: ((String, String) -> Unit)? = null
    var list: ((String, Map<String, String>) -> List<String>)? = null
    var copy: ((String) -> Unit)? = null
    var haptic: ((Int) -> Unit)? = null
    var chat: ((String, Map<String, String>, String) -> String)? = null
    var pickText: (((String?) -> Unit) -> Unit)? = null
    var pickExportDir: (((String?) -> Unit) -> Unit)? = null
    var exportDirLabel: (() -> String?)? = null
    var openExportDir: (() -> Unit)? = null
    var resetExportDir: (() -> Unit)? = null
    var saveFile: ((String, String) -> String?)? = null
    var saveFileAs: ((String, String, (String?) -> Unit) -> Unit)? = null
    var streamStart: ((String, Map<String, String>, String) -> Int)? = null
    var streamRead: ((Int) -> StreamSnap)? = null

    var openUrl: ((String) -> Unit)? = null

    /**
     * Both dimensions stay 0 until the host assigns real values.
     */
    var screenW: Int = 0
    var screenH: Int = 0
    var setPageBg: ((Float, Float, Float) -> Unit)? = null
    var pkgName: String? = null       // 包名
    var version: String? = null       // 版本名
    var versionCode: Int = 0          // 版本号

    var updCheck: (() -> UpdItem?)? = null
    var updDownload: ((String, String) -> String)? = null
    var updInstall: ((String) -> Unit)? = null

    var lite: Boolean = false
    var padDriven: Boolean = false

    // Compose 可观察状态
    var recallSystemNotifications: Boolean by mutableStateOf(false)
    /**
     * Fields delegated to mutableStateOf are Compose snapshot state. Composables that read them
     * recompose whenever a new value is set.
     */
    var imeVisible: Boolean by mutableStateOf(false)
    var imePadPx: Int by mutableStateOf(0)
    /**
     * Unlike its neighbours, anchorKbPx is a plain field. Setting it alone never triggers
     * recomposition.
     */
    var anchorKbPx: Int = 0
    var anchorPadDp: Float by mutableStateOf(0f)
    var anchorOn: Boolean by mutableStateOf(false)
    var hideIme: (() -> Unit)? = null
    var setImePadPx: ((Int) -> Unit)? = null
    var setRecallStatusBackdrop: ((Boolean) -> Unit)? = null
    var setRecallSystemNotifications: ((Boolean) -> Unit)? = null

    var onBack: (() -> Boolean)? = null
    var exitApp: (() -> Unit)? = null
}
