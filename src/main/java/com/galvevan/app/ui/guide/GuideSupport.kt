/*
 * Helpers that decide when a guide target may be revealed, and that wait until target registration
 * stops changing. awaitGuideRegistrationSettled rebuilds the guideRegistrationSnapshot string
 * whenever state it reads changes. It returns once that string holds steady for the settle window.
 * isTargetPlayable and shouldRerevealAfterReRegister are pure checks on bounds and counters.
 */
package com.galvevan.app.ui.guide

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.svenjacobs.reveal.RevealState
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first

/**
 * 靶点区域非空，且按气泡朝向（下方看下沿、上方看上沿）落在窗口高度内时可播。
 */
fun isTargetPlayable(bounds: GuideTargetBounds, windowHeightPx: Int, placeBelow: Boolean): Boolean = when {
    // Zero or negative width or height means the target has no area yet; for example, left = right
    // = 40f gives width 0 and is rejected.
    bounds.right - bounds.left <= 0f || bounds.bottom - bounds.top <= 0f -> false
    // Below placement needs the bottom edge in (0, windowHeightPx]: bottom 1900f passes with
    // height 1920, while bottom 0f fails.
    placeBelow -> bounds.bottom <= windowHeightPx && bounds.bottom > 0f
    else -> bounds.top >= 0f && bounds.top < windowHeightPx
}

/**
 * 把各靶点的登记状态与窗口位置拼成快照串（未登记或无位置记为 "-"），用于判断登记是否已稳定。
 */
fun guideRegistrationSnapshot(
    keys: List<String>,
    isRegistered: (String) -> Boolean,
    boundsOf: (String) -> GuideTargetBounds?,
): String = keys.mapIndexed { index, key ->
    val bounds = boundsOf(key)
    if (isRegistered(key) && bounds != null) {
        "$key:${bounds.left},${bounds.top},${bounds.right},${bounds.bottom}"
    } else {
        "$key:-"
    }
}.joinToString(separator = "|")

/**
 * 曾经可见、已重新登记但当前不可见，且重试次数未达上限时，应重新揭示。
 */
fun shouldRerevealAfterReRegister(
    seenVisible: Boolean,
    registered: Boolean,
    visible: Boolean,
    attempts: Int,
    maxAttempts: Int = GUIDE_REREGISTER_REDEVEAL_MAX,
): Boolean = seenVisible && registered && !visible && attempts < maxAttempts

const val GUIDE_REGISTRATION_SETTLE_MS = 300L
const val GUIDE_REREGISTER_REDEVEAL_DEBOUNCE_MS = 300L
const val GUIDE_REREGISTER_REDEVEAL_MAX = 5

/**
 * 等待靶点登记快照在 [settleMillis] 内不再变化后返回。
 */
suspend fun awaitGuideRegistrationSettled(
    keys: List<String>,
    isRegistered: (String) -> Boolean,
    boundsOf: (String) -> GuideTargetBounds?,
    settleMillis: Long = GUIDE_REGISTRATION_SETTLE_MS,
) {
    // snapshotFlow sees a change only if isRegistered or boundsOf read Compose snapshot state.
    // debounce passes a value only after settleMillis of quiet, and first then stops collecting.
    snapshotFlow { guideRegistrationSnapshot(keys, isRegistered, boundsOf) }
        .debounce(settleMillis)
        .first()
}

/**
 * 当前步的靶点不再可播（已注销或移出视口）时收起聚光，避免高亮停在空处。
 */
suspend fun clearGuideHighlightForUnplayableStep(
    revealState: RevealState,
    boundsByKey: Map<String, GuideTargetBounds>,
    viewportHeightPx: Int,
    step: GuideStep,
) {
    val bounds = boundsByKey[step.key]
    val playable = revealState.containsRevealable(step.key) &&
        bounds != null && isTargetPlayable(bounds, viewportHeightPx, step.placeBelow)
    if (!playable) revealState.hide()
}

/** 全屏手势屏障：点在气泡以外的任何位置都推进到下一步。 */
@Composable
fun GuideGestureBarrier(onAdvance: () -> Unit) {
    Box(Modifier.fillMaxSize().pointerInput(onAdvance) { detectTapGestures { onAdvance() } })
}

/** 气泡自身吃掉点击，点气泡空白处不会落到下面的手势屏障上。 */
fun Modifier.guideBubbleSurface(): Modifier = pointerInput(Unit) { detectTapGestures { } }
