/*
 * MainActivity hosts the Kuikly page "Yi" in a full-screen window and wires the native side of the
 * Platform hooks that the page calls. onCreate registers adapters, installs the hosts, fills every
 * Platform callback and attaches the render delegator to the container. Page callbacks can arrive
 * off the main thread, so each one posts its work through runOnUiThread. The IME callbacks share
 * imePadTarget and imeAnim with the layout listener, so only one animation writes the container
 * padding at a time. onDestroy clears the hooks only when this instance is still the registered
 * owner.
 */
package com.torsatra.k

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.tencent.kuikly.core.render.android.IKuiklyRenderExport
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegatorDelegate
import com.torsatra.k.adapter.KRImageAdapter
import com.torsatra.k.adapter.KRLogAdapter
import com.torsatra.k.adapter.KRRouterAdapter
import com.torsatra.k.adapter.KRThreadAdapter
import com.torsatra.k.adapter.KRUncaughtExceptionHandlerAdapter
import com.torsatra.k.fog.RealtimeFogView
import com.torsatra.k.judge.extrasSelfCheck
import com.torsatra.k.judge.quickSelfCheck
import com.torsatra.k.judge.selfCheck
import com.torsatra.k.pages.Platform
import com.torsatra.k.pages.preloadSkinForHost
import com.torsatra.k.pages.setRecallReminderForeground
import com.torsatra.k.recall.RecallAtmosphereView
import com.torsatra.k.recall.RecallSeasonalView

/**
 * Android 端入口：沉浸式全屏 + Kuikly 渲染页 "Yi"。
 *
 * 原生壳 Hook 在这里接好（与 Kuikly pages 的 Platform.* 对齐），例如：
 *   - hideIme：收键盘 + 清焦点（InputMethodManager.hideSoftInputFromWindow）；
 *   - onBack：Back 键先交给 Platform.onBack 消费，消费不了才交给系统；
 *   - haptic：把 Kuikly 的触觉档位映射到系统振动。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created at the end of onCreate and then given resume, pause and detach from the matching
     * lifecycle methods; stays null before that.
     */
    private var delegator: KuiklyRenderViewBaseDelegator? = null
    /**
     * Color.rgb always sets alpha to 255, so the first setPageBg call never equals this initial 0
     * and is always applied, even for black.
     */
    private var pageBgInt: Int = 0
    // 键盘位移的目标 padding（px），-1 表示尚未设置。
    private var imePadTarget: Int = -1
    /**
     * The animator that is currently writing bottom padding. setImePadPx and each new
     * animateImePad cancel it, so two writers never fight over the padding.
     */
    private var imeAnim: ValueAnimator? = null

    /**
     * 页侧切换状态栏图标深浅的回调。
     * runOnUiThread 后真正改系统栏；活动已销毁则不再作用。
     */
    private val recallStatusBar: (Boolean) -> Unit = { darkBackdrop ->
        runOnUiThread { if (!isDestroyed) setRecallStatusBar(darkBackdrop) }
    }

    companion object {
        /**
         * Passed as the page name to onAttach.
         */
        private const val PAGE_NAME = "Yi"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 启动自检：只打日志，不影响启动。
        Log.i("XLRCHECK", selfCheck())
        Log.i("XLRCHECK", quickSelfCheck())
        Log.i("XLRCHECK", extrasSelfCheck())
        setContentView(R.layout.activity_hr)

        // Runs before the delegator is created near the end of onCreate, so the adapters are in
        // place when the page attaches.
        setupAdapters()
        LlmHost.install(applicationContext)
        // onDestroy compares against this reference to decide whether this instance still owns the
        // Platform hooks.
        LlmHost.activity = this
        // 回想通知开关：页侧切换经这里交给系统提醒。
        Platform.setRecallSystemNotifications = { enable ->
            runOnUiThread {
                // The posted block may run after the activity has started finishing, so the
                // reminder is only touched while it is alive.
                if (!isFinishing && !isDestroyed) {
                    RecallSystemReminder.setEnabled(this, enable)
                }
            }
        }
        // Sets the page switch from the real reminder state at startup. onResume and the
        // permission result repeat this, because the user can change the state outside the app.
        syncRecallNotificationSwitch()
        UpdHost.install(applicationContext)
        preloadSkinForHost()
        setupImmersiveMode()
        // 页侧可按背景深浅切换状态栏图标。
        Platform.setRecallStatusBackdrop = recallStatusBar

        // 渲染容器：键盘升起时在容器底部加 padding，把页面上推。
        val container = findViewById<ViewGroup>(R.id.hr_container)!!
        // The container is captured by the hook lambdas below, so they keep acting on the view
        // that the page renders into.
        applyImeInset(container)

        // hideIme：收键盘 + 清焦点
        Platform.hideIme = {
            runOnUiThread {
                currentFocus?.clearFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(container.windowToken, 0)
                // Marks the keyboard hidden at once instead of waiting for the next layout pass.
                // When padDriven is set, the padding is left to the page.
                Platform.imeVisible = false
                if (!Platform.padDriven) animateImePad(container, 0)
            }
        }
        // setImePadPx：页侧直接指定键盘位移，取消进行中的动画后直接写 padding。
        Platform.setImePadPx = { px ->
            runOnUiThread {
                // The animator is cancelled first, otherwise its next frame would overwrite the
                // padding written here.
                imeAnim?.cancel()
                // Recording the target makes a later animateImePad call with the same value return
                // early. For example, after the page sets 300, hiding the IME still animates to 0,
                // but a measured 300 does nothing.
                imePadTarget = px
                container.setPadding(0, 0, 0, px)
            }
        }
        // setPageBg：页侧设置页面底色，变化时同步到容器背景。
        Platform.setPageBg = { r, g, b ->
            runOnUiThread {
                // Channels are floats scaled by 255 and clamped. For example, r=0.5 gives 127
                // (127.5 truncated) and r=1.2 gives 306, which is clamped to 255.
                val c = Color.rgb(
                    (r * 255f).toInt().coerceIn(0, 255),
                    (g * 255f).toInt().coerceIn(0, 255),
                    (b * 255f).toInt().coerceIn(0, 255),
                )
                // Skips setBackgroundColor when the colour has not changed.
                if (c != pageBgInt) {
                    pageBgInt = c
                    container.setBackgroundColor(c)
                }
            }
        }
        // haptic：把触觉档位接到系统振动。
        //   0 → ~14ms、幅度 150
        //   1 → ~34ms、幅度 225
        //   其他 → ~48ms、幅度 255
        // API 26+ 用 VibrationEffect；低于 26 走 deprecated 的整数时长振动。
        //   · 没有振动马达（模拟器常见）→ 打日志后跳过；
        //   · 不支持幅度控制 → 用默认幅度。
        Platform.haptic = { level ->
            runOnUiThread {
                try {
                    // API 31+ gets the default vibrator from VibratorManager. Older versions use
                    // the VIBRATOR_SERVICE lookup.
                    val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        getSystemService(VibratorManager::class.java)?.defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        getSystemService(VIBRATOR_SERVICE) as? Vibrator
                    }
                    if (vibrator == null || !vibrator.hasVibrator()) {
                        Log.i("XLRHAP", "haptic level=$level 没有振动马达（模拟器常见），跳过")
                        return@runOnUiThread
                    }
                    val millis: Long
                    val amplitude: Int
                    when (level) {
                        0 -> { millis = 14L; amplitude = 150 }
                        1 -> { millis = 34L; amplitude = 225 }
                        else -> { millis = 48L; amplitude = 255 }
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        val effect = if (vibrator.hasAmplitudeControl()) {
                            VibrationEffect.createOneShot(millis, amplitude)
                        } else {
                            @Suppress("MissingPermission")
                            VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE)
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            // API33+ 显式归为触摸反馈
                            @Suppress("MissingPermission")
                            vibrator.vibrate(
                                effect,
                                VibrationAttributes.createForUsage(
                                    VibrationAttributes.USAGE_TOUCH
                                )
                            )
                        } else {
                            @Suppress("MissingPermission")
                            vibrator.vibrate(effect)
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(millis)
                    }
                    Log.i("XLRHAP", "haptic level=$level vibrator=yes amp=${vibrator.hasAmplitudeControl()}")
                } catch (t: Throwable) {
                    // Any throwable, such as a SecurityException from vibrate, is only logged, so
                    // a haptic request never crashes the activity.
                    Log.i("XLRHAP", "haptic 失败: ${t.message}")
                }
            }
        }
        // exitApp：页侧请求退出，结束本活动。
        Platform.exitApp = {
            runOnUiThread { finish() }
        }

        // 注册原生渲染视图，其余回调走默认实现。
        val delegatorDelegate = object : KuiklyRenderViewBaseDelegatorDelegate {
            // The string keys are the view names the page side uses. Each lambda builds a fresh
            // view with the context it is handed.
            override fun registerExternalRenderView(export: IKuiklyRenderExport) {
                // 实时雾效视图
                export.renderViewExport("XLRRealtimeFog") { context -> RealtimeFogView(context) }
                // 回忆页氛围视图
                export.renderViewExport("XLRRecallAtmosphere") { context -> RecallAtmosphereView(context) }
                // 回忆页节气/节日装饰视图
                export.renderViewExport("XLRRecallSeasonal") { context -> RecallSeasonalView(context) }
            }
        }

        delegator = KuiklyRenderViewBaseDelegator(delegatorDelegate)
        // The params map is passed to the page as its attach arguments, together with the page
        // name and the container.
        delegator?.onAttach(
            container,
            "",
            PAGE_NAME,
            mapOf("appId" to 1)
        )

        // 安排检查是否需要从备份恢复。
        BackupHost.scheduleRestoreCheck(this)
    }

    override fun onBackPressed() {
        // A null onBack counts as not handled, so the system default back behaviour runs.
        val handledByOverlay = Platform.onBack?.invoke() ?: false
        if (handledByOverlay) return
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // The foreground flag is set before the refresh, so the reminder refresh sees the app as
        // being in the foreground.
        setRecallReminderForeground(true)
        RecallSystemReminder.refresh(this)
        syncRecallNotificationSwitch()
        delegator?.onResume()
    }

    override fun onPause() {
        // The flag is cleared before super.onPause. BackupHost.flush runs last, after the page has
        // been paused.
        setRecallReminderForeground(false)
        super.onPause()
        delegator?.onPause()
        BackupHost.flush()
    }

    /** 把系统提醒的实际状态同步到页侧开关。 */
    internal fun syncRecallNotificationSwitch() {
        Platform.recallSystemNotifications = RecallSystemReminder.isActive(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not passed on, so each of the three LlmHost handlers receives every
        // activity result.
        LlmHost.onPickResult(resultCode, data)
        LlmHost.onCreateResult(resultCode, data)
        LlmHost.onDirResult(resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        results: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // Request codes other than the reminder's are left to the super call only.
        when (requestCode) {
            // 回想提醒的权限请求
            RecallSystemReminder.REQ_PERMISSION -> {
                RecallSystemReminder.refresh(this)
                syncRecallNotificationSwitch()
            }
        }
    }

    override fun onDestroy() {
        // 持有回调的活动走了 → 清空开关回调和持有本活动的页侧钩子。
        if (LlmHost.activity === this) {
            Platform.setRecallSystemNotifications = null
            Platform.hideIme = null; Platform.setImePadPx = null; Platform.setPageBg = null; Platform.haptic = null; Platform.exitApp = null
        }
        // 只清自己登记的回调，免得抹掉新活动的登记。
        if (Platform.setRecallStatusBackdrop === recallStatusBar) {
            // Passing false puts back the dark status-bar icons that setupImmersiveMode sets by
            // default.
            setRecallStatusBar(false)
            Platform.setRecallStatusBackdrop = null
        }
        super.onDestroy()
        // The delegator is detached after super.onDestroy. The LlmHost reference is released last,
        // once the identity checks above are done.
        delegator?.onDetach()
        if (LlmHost.activity === this) LlmHost.activity = null
    }

    /** 注册 Kuikly 渲染所需的宿主适配器（已注册的不覆盖）。 */
    private fun setupAdapters() {
        // Each adapter is registered only when the slot is empty, so adapters from an earlier
        // instance are kept. The image adapter gets applicationContext rather than the activity.
        if (KuiklyRenderAdapterManager.krImageAdapter == null) {
            KuiklyRenderAdapterManager.krImageAdapter = KRImageAdapter(applicationContext)
        }
        if (KuiklyRenderAdapterManager.krLogAdapter == null) {
            KuiklyRenderAdapterManager.krLogAdapter = KRLogAdapter
        }
        if (KuiklyRenderAdapterManager.krUncaughtExceptionHandlerAdapter == null) {
            KuiklyRenderAdapterManager.krUncaughtExceptionHandlerAdapter =
                KRUncaughtExceptionHandlerAdapter
        }
        if (KuiklyRenderAdapterManager.krRouterAdapter == null) {
            KuiklyRenderAdapterManager.krRouterAdapter = KRRouterAdapter()
        }
        if (KuiklyRenderAdapterManager.krThreadAdapter == null) {
            KuiklyRenderAdapterManager.krThreadAdapter = KRThreadAdapter()
        }
    }

    // ===== 原生壳：键盘位移（API30+ 按可见区域实测键盘高度）=====

    private fun applyImeInset(v: View) {
        // Below API 30 no listener is added, so the padding changes only through setImePadPx or
        // hideIme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return // 低版不处理
        // One Rect is reused for every layout callback instead of allocating one per pass.
        val r = Rect()
        v.viewTreeObserver.addOnGlobalLayoutListener {
            v.getWindowVisibleDisplayFrame(r)
            // 被遮挡高度超过根高 15% 才当作键盘升起
            val rootH = v.rootView.height
            // Obscured height is the root height minus the visible bottom. With rootH=2400 and
            // r.bottom=1500, kbH=900, which is above 360 (15%), so imePx=900. With r.bottom=2300,
            // kbH=100 is below 360, so imePx=0.
            val kbH = (rootH - r.bottom).coerceAtLeast(0)
            val imePx = if (kbH > rootH * 0.15f) kbH else 0
            // Published even when padDriven is set, so a page that drives its own padding still
            // gets the measured keyboard height.
            Platform.imePadPx = imePx
            Platform.imeVisible = imePx > 0
            if (v.paddingBottom != imePx && !Platform.padDriven) animateImePad(v, imePx)
        }
    }

    private fun animateImePad(v: View, target: Int) {
        // Each padding frame triggers another layout pass and another listener call. This early
        // return keeps those calls from restarting the animation toward the same target.
        if (target == imePadTarget) return
        imePadTarget = target
        imeAnim?.cancel()
        // Starts from the current padding, so an interrupted animation continues from where it
        // stopped instead of jumping.
        val start = v.paddingBottom
        val animator = ValueAnimator.ofInt(start, target).apply {
            // 260ms，缓动曲线 (0.4, 0, 0.2, 1)
            duration = 260L
            interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
            addUpdateListener { v.setPadding(0, 0, 0, it.animatedValue as Int) }
        }
        imeAnim = animator
        animator.start()
    }

    /**
     * 状态栏图标深浅：深色背景时清除 LIGHT_STATUS_BARS（浅色图标），否则设上（深色图标）。
     * API30+ 走 insetsController，低版改 systemUiVisibility。
     */
    private fun setRecallStatusBar(darkBackdrop: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Only the LIGHT_STATUS_BARS bit is in the mask, so other appearance flags keep their
            // values.
            window.insetsController?.setSystemBarsAppearance(
                if (darkBackdrop) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            )
        } else {
            // The legacy path also flips only the light-status-bar bit and keeps the other
            // systemUiVisibility flags.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                if (darkBackdrop) window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                else window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    // ===== 原生壳：全面屏沉浸式 =====

    /**
     * 状态栏/导航栏透明，内容延伸到系统栏与刘海区域下；
     * 状态栏图标默认走深色（LIGHT_STATUS_BARS）。
     */
    private fun setupImmersiveMode() {
        // Both bars are transparent, so the page background shows through behind them.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The window no longer fits system windows, so content is laid out under the status
            // and navigation bars.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN is the legacy way to lay content out under the
            // status bar.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            // SHORT_EDGES lets the window extend into a display cutout on the short edges.
            // Reassigning window.attributes applies the change.
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
    }
}
