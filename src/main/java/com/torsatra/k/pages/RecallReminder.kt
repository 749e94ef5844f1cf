/*
 * Decides when to offer a weekly or monthly look-back reminder and draws it as a small banner that
 * can fold into a quieter hint. The foreground flag and session counter drive
 * currentRecallReminder, which polls for a pending period and returns the visible phase along with
 * an action handler. RecallReminderBanner takes that pair, runs its own timeout and exit
 * animations, and only reports an action after its exit motion finishes. The handler then records
 * the period's anchor date under a per-cadence storage key, so the same period is not offered
 * again later.
 */
package com.torsatra.k.pages

import android.animation.ValueAnimator
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.tencent.kuikly.compose.animation.core.Animatable
import com.tencent.kuikly.compose.animation.core.LinearEasing
import com.tencent.kuikly.compose.animation.core.animateFloatAsState
import com.tencent.kuikly.compose.animation.core.tween
import com.tencent.kuikly.compose.foundation.background
import com.tencent.kuikly.compose.foundation.Canvas
import com.tencent.kuikly.compose.foundation.gestures.detectTapGestures
import com.tencent.kuikly.compose.foundation.layout.Arrangement
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.Column
import com.tencent.kuikly.compose.foundation.layout.Row
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.foundation.layout.heightIn
import com.tencent.kuikly.compose.foundation.layout.widthIn
import com.tencent.kuikly.compose.foundation.layout.width
import com.tencent.kuikly.compose.foundation.layout.height
import com.tencent.kuikly.compose.foundation.layout.size
import com.tencent.kuikly.compose.foundation.layout.padding
import com.tencent.kuikly.compose.foundation.shape.RoundedCornerShape
import com.tencent.kuikly.compose.ui.Alignment
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.draw.clip
import com.tencent.kuikly.compose.ui.draw.drawBehind
import com.tencent.kuikly.compose.ui.geometry.Offset
import com.tencent.kuikly.compose.ui.graphics.Brush
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.StrokeCap
import com.tencent.kuikly.compose.ui.graphics.graphicsLayer
import com.tencent.kuikly.compose.ui.input.pointer.pointerInput
import com.tencent.kuikly.compose.ui.semantics.Role
import com.tencent.kuikly.compose.ui.semantics.onClick
import com.tencent.kuikly.compose.ui.semantics.role
import com.tencent.kuikly.compose.ui.semantics.semantics
import com.tencent.kuikly.compose.ui.unit.dp
import kotlin.time.ExperimentalTime
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.coroutines.delay

/**
 * Composition-observed state, so screens that read it recompose when the app moves between
 * foreground and background.
 */
internal var recallForeground by mutableStateOf(false)
    private set
/**
 * Counts background-to-foreground transitions. currentRecallReminder keys its state on this value,
 * so each return to the app gets a fresh candidate and offered flag.
 */
private var recallForegroundSession by mutableStateOf(0)

internal fun setRecallReminderForeground(foreground: Boolean) {
    // Only a false-to-true change starts a new session. Repeated foreground calls keep the current
    // one.
    if (foreground && !recallForeground) recallForegroundSession += 1
    recallForeground = foreground
}

/**
 * Returns null when no reader is installed, the key is missing, or the stored text does not parse
 * as a LocalDate. Dates are written with LocalDate.toString, so a parse failure means the entry is
 * foreign or damaged.
 */
internal fun readRecallShown(monthly: Boolean): LocalDate? {
    val read = Platform.get ?: return null
    return read(recallShownKey(monthly))?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
}

/**
 * Produces the banner phase to show, or null, plus the handler the banner calls. Within one
 * session at most one reminder goes from offered to handled: once offered is set, polling stops
 * proposing new candidates.
 */
@OptIn(ExperimentalTime::class)
@Composable
internal fun currentRecallReminder(eligible: Boolean): Pair<RecallBannerPhase?, (RecallBannerAction) -> Unit> {
    val session = recallForegroundSession
    var candidate by remember(session) { mutableStateOf<RecallBannerPhase?>(null) }
    var offered by remember(session) { mutableStateOf(false) }

    LaunchedEffect(eligible, session) {
        if (!eligible) {
            candidate = null
            return@LaunchedEffect
        }
        // A short wait after a session starts or eligibility returns, so the first check does not
        // run during the same frame.
        delay(400L)
        while (true) {
            val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            // Drops a candidate whose period no longer covers the current time, for example a
            // weekly offer that is still pending after its week has ended.
            val withdrawn = candidate?.takeIf { !it.period.covers(now) } != null
            if (withdrawn) candidate = null
            // New candidates are looked up only when storage can be both read and written, because
            // a shown reminder must be recorded to avoid offering it again.
            if (!offered && candidate == null && Platform.get != null && Platform.put != null) {
                val pending = pendingRecallReminder(
                    RecStore.loadRaw(),
                    now,
                    readRecallShown(false),
                    readRecallShown(true),
                )
                // Polls every 30 seconds while the effect stays alive, picking up a period that
                // becomes due while the app stays open.
                candidate = pending?.let(::RecallBannerPhase)
            }
            delay(30_000L)
        }
    }

    // An ineligible caller sees null but keeps the candidate, so eligibility changing back can
    // show it again.
    val visible = candidate?.takeIf { eligible }
    LaunchedEffect(visible) {
        val shown = visible ?: return@LaunchedEffect
        // Hint phases are follow-ups to an offer that was already recorded, so only full offers
        // are persisted here.
        if (shown.hint) return@LaunchedEffect
        delay(100)
        // Persists only if the banner stayed the same candidate for 100 ms, so a candidate cleared
        // or replaced at once is not marked as shown.
        if (visible == candidate) {
            val remembered = readRecallShown(shown.period.monthly)
            // The stored date only moves forward. An older anchor never overwrites a newer one.
            if (remembered == null || remembered < shown.period.anchor) {
                Platform.put?.invoke(recallShownKey(shown.period.monthly), shown.period.anchor.toString())
            }
            // Marks the session as used, which stops the polling loop from proposing another
            // candidate.
            offered = true
        }
    }

    // The states are recreated per session, so the session stands in for them as a key.
    val handler = remember(session, visible, eligible) {
        { action: RecallBannerAction ->
            val current = candidate
            // Ignores late actions from a banner that is no longer the current, visible, eligible
            // candidate, such as a callback that arrives after withdrawal.
            if (current != null && current == visible && eligible) {
                val remembered = readRecallShown(current.period.monthly)
                if (remembered == null || remembered < current.period.anchor) {
                    Platform.put?.invoke(recallShownKey(current.period.monthly), current.period.anchor.toString())
                }
                offered = true
                // Timeout or Later on a full offer turns into the hint phase instead of closing.
                // Later followed by the hint's Timeout or Skip then clears it.
                if (!current.hint && (action == RecallBannerAction.Timeout || action == RecallBannerAction.Later)) {
                    candidate = current.copy(hint = true)
                } else {
                    candidate = null
                    // Only View on a full offer opens the reminder screen. A hint phase only
                    // closes.
                    if (!current.hint && action == RecallBannerAction.View) RecallScreen.enterReminder(current.period)
                }
            }
        }
    }
    return visible to handler
}

/**
 * Animates a banner for one phase. Clicks only set pending; the matching exit animation runs and
 * then onAction is called with that action.
 */
@OptIn(ExperimentalTime::class)
@Composable
internal fun RecallReminderBanner(phase: RecallBannerPhase, onAction: (RecallBannerAction) -> Unit) {
    // ValueAnimator.areAnimatorsEnabled exists from API 26, so older systems always animate.
    val reduceMotion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()
    // Keyed on phase, so the countdown line refills to full when an offer turns into a hint.
    val progress = remember(phase) { Animatable(1f) }
    // Not keyed on phase. It fades in once per banner and stays up through the offer-to-hint
    // change.
    val presence = remember { Animatable(if (reduceMotion) 1f else 0f) }
    val wording = remember { Animatable(1f) }
    // Reset with each phase, so the hint phase can accept a new action.
    var pending by remember(phase) { mutableStateOf<RecallBannerAction?>(null) }
    // The effect below can call the latest onAction without restarting when the caller passes a
    // new lambda.
    val currentAction by rememberUpdatedState(onAction)

    LaunchedEffect(Unit) { if (!reduceMotion) presence.animateTo(1f, tween(215, easing = KY_EASE_OUT)) }

    LaunchedEffect(phase, pending) {
        if (pending != null) return@LaunchedEffect
        // Hints and reduced-motion offers just wait out their duration. Otherwise the countdown
        // line draining from 1 to 0 over RECALL_OFFER_MS is the timer.
        if (phase.hint || reduceMotion) delay((if (phase.hint) RECALL_HINT_MS else RECALL_OFFER_MS).toLong())
        else progress.animateTo(0f, tween(RECALL_OFFER_MS, easing = LinearEasing))
        // A tap changes pending, which cancels this effect. Timeout is only set when the wait ends
        // without any action.
        if (pending == null) pending = RecallBannerAction.Timeout
    }

    LaunchedEffect(phase, pending, reduceMotion) {
        val action = pending ?: return@LaunchedEffect
        // Silent actions become the hint phase, so only the wording fades (75 ms) and the banner
        // stays. Every other action fades the whole banner out.
        val silent = !phase.hint && (action == RecallBannerAction.Later || action == RecallBannerAction.Timeout)
        if (!reduceMotion) {
            if (silent) wording.animateTo(0f, tween(75, easing = KY_EASE_IN))
            else presence.animateTo(0f, tween(if (action == RecallBannerAction.View) 145 else 205, easing = KY_EASE_IN))
        }
        // Called after the exit animation, or at once under reduced motion. If the phase key
        // changes first, the call is cancelled.
        currentAction(action)
    }
    // After a silent exit, wording sits at 0. This fades the hint's text back in over 170 ms.
    // Under reduced motion wording never moved from 1.
    LaunchedEffect(phase.hint) { if (!phase.hint || reduceMotion) return@LaunchedEffect; wording.animateTo(1f, tween(170, easing = KY_EASE_OUT)) }

    val itemShape = RoundedCornerShape(28.dp)
    val itemSurface = KY_SURFACE.copy(alpha = if (Skin.dark) 0.49f else 0.52f)
    val ring = recallMix(KY_INK, KY_SURFACE, 0.24f)
    val period = phase.period
    val today = remember(period) {
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    }
    val summary = remember(period) { buildRecallSummary(RecStore.loadRaw(), period.anchor, period.monthly) }
    val title = if (phase.hint) "手动回观" else "${period.label(today)}回观"
    // Non-monthly spans show as "M 月 d–d 日" inside one month and as "M/d–M/d" across months, for
    // example 3/30–4/5.
    val recordRange = when {
        period.monthly -> "${period.anchor.monthNumber} 月"
        summary.start.monthNumber == summary.endInclusive.monthNumber ->
            "${summary.start.monthNumber} 月 ${summary.start.dayOfMonth}–${summary.endInclusive.dayOfMonth} 日"
        else -> "${summary.start.monthNumber}/${summary.start.dayOfMonth}–${summary.endInclusive.monthNumber}/${summary.endInclusive.dayOfMonth}"
    }
    val body = if (phase.hint) "设置 › 关于 › 开始回观" else "$recordRange · ${summary.total} 则卦例"

    Box(
        modifier = Modifier
            .widthIn(max = 342.dp)
            .fillMaxWidth()
            .graphicsLayer {
                alpha = presence.value
                // At presence 0 the banner sits 7 dp higher and at 98.2% scale. At 0.5 it is 3.5
                // dp up and at 99.1%.
                translationY = -((1f - presence.value) * 7.dp.toPx())
                scaleX = 0.982f + 0.018f * presence.value
                scaleY = scaleX
            }
            .clip(itemShape)
            .background(Brush.verticalGradient(0f to itemSurface, 1f to itemSurface))
            .glassMaterial(itemShape),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), Arrangement.Start, Alignment.CenterVertically) {
            // Only a full offer can be tapped to View. The hint's text area ignores taps.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .then(
                        if (phase.hint) Modifier else recallInkPress(
                            Modifier,
                            reduceMotion = reduceMotion,
                            highlighted = pending == RecallBannerAction.View,
                        ) {
                            // The first action wins. Later taps before the exit finishes are
                            // ignored.
                            if (pending == null) pending = RecallBannerAction.View
                        }
                    )
                    .graphicsLayer {
                        alpha = wording.value
                        // While fading out, offer text drifts up 3 dp. Hint text rises in from 3
                        // dp below.
                        translationY = (1f - wording.value) * (if (phase.hint) 3 else -3).dp.toPx()
                    }
                    .padding(start = 18.dp, top = 0.dp, end = 3.dp, bottom = 3.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(title, fontSize = 14.5f, fontWeight = 600, color = KY_INK, lineHeight = 19f, maxLines = 1)
                Text(body, fontSize = 11.5f, color = ring, lineHeight = 16f, maxLines = 1)
            }
            // Keeps the dismiss cell tinted during its exit, just as the text area does for View.
            val dismissing = pending == RecallBannerAction.Later || pending == RecallBannerAction.Skip
            Box(
                modifier = recallInkPress(
                    Modifier.width(69.dp).height(56.dp),
                    reduceMotion = reduceMotion,
                    highlighted = dismissing,
                ) {
                    // The same cell reports Skip on a hint and Later on an offer. The handler
                    // closes on Skip but turns Later into a hint.
                    if (pending == null) pending =
                        if (phase.hint) RecallBannerAction.Skip else RecallBannerAction.Later
                }
                    .padding(end = 5.dp)
                    .graphicsLayer { alpha = wording.value }, contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (phase.hint) "跳过" else "稍后",
                    fontSize = 13f,
                    fontWeight = 500,
                    color = KY_INK,
                    lineHeight = 20f,
                    maxLines = 1,
                )
            }
        }
        // The countdown line only appears when progress actually animates.
        if (!phase.hint && !reduceMotion) {
            val line = recallMix(KY_INK, KY_ACCENT, 0.6f).copy(alpha = if (Skin.dark) 0.61f else 0.49f)
            Canvas(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 18.dp, bottom = 5.dp)
                    .size(width = 46.dp, height = 2.dp),
            ) {
                val y = size.height / 2f
                val weight = 1.dp.toPx()
                // Inset by half the stroke so the round caps stay inside the canvas. At density 1,
                // width is 45 px and progress 0.5 draws from 0.5 to 23 px.
                val inset = weight / 2f
                val width = (size.width - weight).coerceAtLeast(0f)
                val amount = progress.value.coerceIn(0f, 1f)
                if (amount > 0f) {
                    drawLine(
                        color = line,
                        start = Offset(inset, y),
                        end = Offset(inset + width * amount, y),
                        strokeWidth = weight,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}

/**
 * Blends each RGB channel linearly; fraction 0 keeps base and 1 gives toward. For example, a
 * channel of 0 mixed toward 1 at 0.24 gives 0.24. Alpha is left at the constructor default, not
 * taken from either input.
 */
private fun recallMix(base: Color, toward: Color, fraction: Float) = Color(
    red = base.red + (toward.red - base.red) * fraction,
    green = base.green + (toward.green - base.green) * fraction,
    blue = base.blue + (toward.blue - base.blue) * fraction,
)

/**
 * Weekly and monthly reminders keep separate last-shown dates, so each cadence is throttled on its
 * own.
 */
private fun recallShownKey(monthly: Boolean) =
    if (monthly) "recall.reminder.month.shown" else "recall.reminder.week.shown"

/**
 * Makes a modifier tappable as a button for both touch and accessibility, with a tint that fades
 * in while pressed or while the caller marks it highlighted.
 */
@Composable
private fun recallInkPress(
    modifier: Modifier,
    reduceMotion: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
): Modifier {
    // pointerInput is keyed on Unit and never restarts, so it reads the latest onClick through
    // this state.
    val current by rememberUpdatedState(onClick)
    var pressed by remember { mutableStateOf(false) }
    // Tint fades in over 55 ms and out over 135 ms, and jumps at once under reduced motion. Its
    // peak alpha is 0.16 on dark skins and 0.11 otherwise.
    val amount by animateFloatAsState(
        targetValue = if (pressed || highlighted) 1f else 0f,
        animationSpec = tween(if (reduceMotion) 0 else if (pressed || highlighted) 55 else 135, easing = KY_EASE_OUT),
    )
    val ink = KY_INK
    val strength = if (Skin.dark) 0.16f else 0.11f
    return modifier
        .semantics(mergeDescendants = true) { role = Role.Button; onClick { current(); true } }
        .drawBehind { if (amount > 0f) drawRect(color = ink.copy(alpha = amount * strength)) }
        .pointerInput(Unit) { detectTapGestures(onPress = { pressed = true; try { awaitRelease() } finally { pressed = false } }) { current() } }
}
