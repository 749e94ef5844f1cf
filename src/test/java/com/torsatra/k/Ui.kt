package com.torsatra.k

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.torsatra.k.pages.Session
import com.torsatra.k.pages.Skin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import com.torsatra.k.pages.CastFx
import com.torsatra.k.pages.LlmDraft

/**
 * Starts the app as the launcher does. Frames run only as the test's clock moves (the app animates
 * without end, so a clock that jumps on every frame would never let the looper go idle).
 */
fun launchApp(): MainActivity = startApp().get()

/** launchApp, keeping the activity's controller (the Launcher restarts and recreates through it). */
fun startApp(): ActivityController<MainActivity> {
    ShadowChoreographer.setPaused(true)
    freshChoreographer()
    freshProcess()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Answers the system's file picker that [activity] has opened as the picker would, with [file]; gives back its request. */
fun answerPicker(activity: Activity, file: File): Intent {
    val req = shadowOf(activity).nextStartedActivityForResult ?: error("no file picker is open")
    shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    return req.intent
}

/** Reads and drives the Compose content under [root] as a person would: by visible text. */
class Ui(private val root: View) {
    private fun owners(v: View = root): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { owners(v.getChildAt(it)) }
        else -> emptyList()
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> =
        owners().onEach { it.measureAndLayoutForTest() }.flatMap { o -> o.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).map { o to it } }

    fun texts(): List<String> = nodes().flatMap { (_, n) ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) }
    }

    /** Where the first node whose text contains [text] sits on screen (px). */
    fun boundsOf(text: String) = nodes().first { (_, n) ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text }
    }.second.boundsInRoot

    /**
     * Lets [ms] pass on the looper's clock and on the wall clock alike: some of the app's timing
     * (the splash timeline, long presses) reads the wall clock.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
        // Nothing draws here, and Compose lays out on draw: lay out as a frame on screen would.
        owners().forEach { it.measureAndLayoutForTest() }
    }

    /** Taps the centre of the first node whose text contains [text]. */
    fun tap(text: String) {
        val (owner, node) = nodes().firstOrNull { (_, n) ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text }
        } ?: error("no \"$text\" among ${texts()}")
        val c = node.boundsInRoot.center
        tapAt(owner.view, c.x, c.y)
    }

    fun tapAt(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        touch(view, t, MotionEvent.ACTION_DOWN, x, y)
        idle(50)
        touch(view, t, MotionEvent.ACTION_UP, x, y)
        idle()
    }

    /** Types [text] into the focused text field (else the first one), as the keyboard would. */
    fun type(text: String) {
        val fields = nodes().filter { (_, n) -> SemanticsActions.SetText in n.config }
        val (_, node) = fields.firstOrNull { (_, n) -> n.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.firstOrNull() ?: error("no text field among ${texts()}")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        idle()
    }

    /** Taps the splash's round enter button (47 dp above 点击进入) and lets the splash end. */
    fun enter() {
        val b = boundsOf("点击进入")
        tapAt(root, b.center.x, b.top - 47f * root.resources.displayMetrics.density)
        idle(2500)
    }

    /** Whether a node with a click action stands behind [text]. */
    fun clickable(text: String) = nodes().any { (_, n) ->
        SemanticsActions.OnClick in n.config &&
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text }
    }
}

/** Scrolls the list holding the first node whose text contains [text] until that node sits near the top. */
fun Ui.scrollTo(text: String) {
    val (_, node) = nodes().first { (_, n) -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } }
    var p = node.parent
    while (p != null && SemanticsActions.ScrollBy !in p.config) p = p.parent
    p?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, node.positionInRoot.y - 200f)
    idle()
}
/**
 * Compose's UI dispatcher and its frame clock keep the Choreographer of the JVM's first test, while
 * Robolectric gives each test a new one and drops the old test's queued messages: without this,
 * later tests get no frames and no coroutine resumes (the dispatcher thinks its posts are pending).
 */
private fun freshChoreographer() {
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
    for (o in listOf(ui, ui.frameClock)) field(o, "choreographer").set(o, Choreographer.getInstance())
    field(ui, "scheduledTrampolineDispatch").set(ui, false)
    field(ui, "scheduledFrameDispatch").set(ui, false)
}

/**
 * Robolectric keeps the app's statics from test to test and from launch to launch. The first launch
 * in a Robolectric sandbox notes the Compose state that Session and Skin start with; each later launch puts it
 * back, as a new process would (prefs are the app's only lasting store).
 */
private val startState: Map<java.lang.reflect.Field, Any?> by lazy {
    listOf(Session::class.java, Skin::class.java).flatMap { it.declaredFields.toList() }
        .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && MutableState::class.java.isAssignableFrom(it.type) }
        .onEach { it.isAccessible = true }.associateWith { (it.get(null) as MutableState<*>).value }
}

@Suppress("UNCHECKED_CAST")
fun freshProcess() {
    startState.forEach { (f, v) -> (f.get(null) as MutableState<Any?>).value = v }
    CastFx.playing = false
    LlmDraft::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(LlmDraft, false)
}
/**
 * Lays out what changed since the last event: nothing draws here, so a node's bounds (and the next
 * tap's hit test) can be stale after a state change. A cancel event makes each root lay out first.
 */
fun Ui.laidOut(): Ui = apply {
    val t = SystemClock.uptimeMillis()
    nodes().map { it.first.view }.distinct().forEach { it.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)) }
    idle(50)
}

/** Taps the first node whose text contains [text], at where it is laid out now. */
fun Ui.tapNow(text: String) = laidOut().tap(text)

/** Taps the [n]-th node on screen (in tree order) whose whole text is [text]. */
fun Ui.tapExact(text: String, n: Int = 0) {
    laidOut()
    fun find() = nodes().filter { (o, nd) ->
        nd.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } &&
            nd.boundsInRoot.center.let { it.x in 0f..o.view.width.toFloat() && it.y in 0f..o.view.height.toFloat() }
    }.getOrNull(n) ?: error("no ${n + 1}. \"$text\" among ${texts()}")
    // a tap whose target moves between down and up is no click: wait until the layout holds still
    var (owner, node) = find()
    for (i in 0 until 10) {
        val at = node.boundsInRoot
        idle(150)
        find().let { owner = it.first; node = it.second }
        if (node.boundsInRoot == at) break
    }
    tapAt(owner.view, node.boundsInRoot.center.x, node.boundsInRoot.center.y)
}

/** One event of a finger on [root] that went down at [downAt]: [action] at [x], [y] px (a drag, step by step). */
fun touch(root: View, downAt: Long, action: Int, x: Float, y: Float) =
    root.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, y, 0))

/** Taps at [x], [y] px of [root] (for glyph buttons without text), once the layout is current. */
fun Ui.tapRoot(root: android.view.View, x: Float, y: Float) = laidOut().tapAt(root, x, y)
/** Scrolls the nearest scrollable parent of the first node showing [text] until that node sits mid-screen. */
fun Ui.reveal(text: String) {
    val node = nodes().first { (_, n) -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } }.second
    var p = node.parent
    while (p != null && SemanticsActions.ScrollBy !in p.config) p = p.parent
    // positionInRoot, not boundsInRoot: the bounds of a node scrolled out of view are clipped to nothing
    p?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, node.positionInRoot.y + node.size.height / 2f - 390f)
    idle(800)   // the scroll animates; a tap while it moves only stops it
}

/** Types [text] into the text field nearest below (or under) the visible text [label]. */
fun Ui.typeNear(label: String, text: String) {
    reveal(label)
    val at = nodes().firstOrNull { (_, n) -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { label in it.text } }
        ?.second ?: error("no \"$label\" among ${texts()}")
    val (_, node) = nodes().filter { (_, n) -> SemanticsActions.SetText in n.config }
        .minByOrNull { (_, n) -> kotlin.math.abs(n.positionInRoot.y - at.positionInRoot.y - at.size.height) } ?: error("no text field near $label")
    node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    idle()
}


/** Lets time pass (up to [ms]) until [done] holds; whether it did. */
fun Ui.until(ms: Long = 20000, done: () -> Boolean): Boolean {
    var left = ms
    while (!done() && left > 0) { idle(200); left -= 200 }
    return done()
}

/** Lets time pass until a text containing [text] shows (a cast's animation runs for seconds here). */
fun Ui.waitFor(text: String, ms: Long = 20000) = until(ms) { texts().any { text in it } }

/** Enters past the splash (its button fades and rises in first) and skips the first-run guide, where they show. */
fun Ui.enterApp(skipGuide: Boolean = true) = apply {
    idle(3000)
    var e = 0
    while ("点击进入" in texts() && e++ < 3) enter()
    if (skipGuide && "跳过" in texts()) tapExact("跳过")
    idle(800)
}

/** Opens settings on [tab], as the records drawer's 设置 does. */
fun Ui.openSettings(tab: String) {
    Session.settingsOpen = true; idle(800)
    tapExact(tab); idle(800)
}
