/*
 * Runs a step-by-step spotlight tour over the home screen with the reveal library. HomeGuideHost
 * holds the current step index and a map of target bounds. It shares both with the content through
 * HomeGuideScope. Playback starts automatically once at first composition, or whenever the
 * controller raises a play request. The first start waits for targets to register and settle, then
 * reveals the first playable step. Each advance comes from the bubble button, a target tap, an
 * overlay tap or the gesture barrier, and moves to the next playable step; when none is left, it
 * hides the spotlight, marks the guide seen and calls onFinished.
 */
package com.galvevan.app.ui.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.core.ui.components.BlueprintButton
import com.galvevan.core.ui.components.BlueprintButtonVariant
import com.galvevan.core.ui.components.BlueprintCard
import com.galvevan.core.ui.components.BlueprintChip
import com.galvevan.core.ui.components.BlueprintChipTone
import com.galvevan.core.ui.theme.BlueprintPalette
import com.svenjacobs.reveal.Reveal
import com.svenjacobs.reveal.RevealCanvasState
import com.svenjacobs.reveal.RevealOverlayArrangement
import com.svenjacobs.reveal.RevealOverlayScope
import com.svenjacobs.reveal.rememberRevealState
import kotlinx.coroutines.launch

/**
 * Converted to pixels in HomeGuideHost and passed to HomeGuideScope as mouthPx.
 */
internal val HomeGuideRevealPadding = 4.dp

/**
 * Returns the index after currentIndex only when it falls in 0 until stepCount: (3, 5) gives 4,
 * (4, 5) gives null, and a stepCount of 0 always gives null. Unlike nextPlayableIndex, it does not
 * check playability.
 */
fun nextGuideIndex(currentIndex: Int, stepCount: Int): Int? {
    val next = currentIndex + 1
    return if (next >= 0 && next < stepCount) next else null
}

/** 步骤进度标签，例如「第 1/5 步」；序号与总数都至少为 1。 */
fun guideStepLabel(currentIndex: Int, stepCount: Int): String {
    // Clamping keeps the label in range for bad input: currentIndex 7 with stepCount 5 shows 5/5,
    // and stepCount 0 shows 1/1.
    val total = stepCount.coerceAtLeast(1)
    return "第 ${(currentIndex + 1).coerceIn(1, total)}/$total 步"
}

/** 从 [from] 起（不小于 0）找第一个可播放的步骤索引，找不到时返回 null。 */
fun nextPlayableIndex(from: Int, stepCount: Int, isPlayable: (Int) -> Boolean): Int? {
    // A from at or past stepCount gives an empty range and null. For example, with from 2,
    // stepCount 5 and step 2 unplayable, it checks 2, then 3, and returns 3 if that one is
    // playable.
    for (i in from.coerceAtLeast(0) until stepCount) {
        if (isPlayable(i)) return i
    }
    return null
}

/** 版本更新记录步骤的气泡放在目标上方，其余步骤放在目标下方。 */
fun bubbleBelow(step: HomeGuideStep): Boolean = step != HomeGuideStep.ReleaseNotes

/** 在有引导作用域时把当前节点注册为 [step] 的目标；否则原样返回。 */
fun Modifier.guideTarget(scope: HomeGuideScope?, step: HomeGuideStep): Modifier =
    if (scope != null) then(scope.target(step)) else this

/**
 * 自定义引导气泡：展示步骤进度、标题、说明与示例，并提供「跳过」与「下一步」/「完成」按钮。
 */
@Composable
fun HomeGuideBubble(
    step: HomeGuideStep,
    currentIndex: Int,
    stepCount: Int,
    onNext: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BlueprintCard(
        modifier = modifier.widthIn(max = 360.dp),
        contentPadding = PaddingValues(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BlueprintChip(text = guideStepLabel(currentIndex, stepCount), tone = BlueprintChipTone.Accent)
            // The weighted spacer pushes the "使用导引" label to the right edge, after the progress
            // chip.
            Spacer(Modifier.weight(1f))
            Text(
                text = "使用导引",
                style = MaterialTheme.typography.labelSmall,
                color = BlueprintPalette.ink3,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = step.title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = BlueprintPalette.ink,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = step.body,
            style = MaterialTheme.typography.bodyMedium,
            color = BlueprintPalette.ink2,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = step.example,
            style = MaterialTheme.typography.bodySmall,
            color = BlueprintPalette.blueDeep,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BlueprintButton(
                text = "跳过",
                onClick = onSkip,
                variant = BlueprintButtonVariant.Text,
            )
            // The label depends only on the index, so a step followed only by unplayable steps
            // still reads "下一步", although advance then finishes the guide.
            BlueprintButton(
                text = if (isLastGuideStep(currentIndex, stepCount)) "完成" else "下一步",
                onClick = onNext,
            )
        }
    }
}

/**
 * 使用导引宿主：用 reveal 的 [Reveal] / [RevealState] 把目标逐个聚光。
 *
 * [controller] 负责「已看」标记、自动播放开关与手动触发的播放请求；[revealCanvasState] 供 reveal
 * 绘制覆盖层；内容区以 [HomeGuideScope] 注册各目标。跳过或播完时隐藏焦点、标记「已看」，
 * 随后调用 [onFinished]。
 */
@Composable
fun HomeGuideHost(
    controller: GuideController,
    revealCanvasState: RevealCanvasState,
    onFinished: () -> Unit = {},
    content: @Composable HomeGuideScope.() -> Unit,
) {
    // 由我们按播放位置驱动：先 reveal 第一个可播步骤，「下一步」reveal 下一个可播步骤，
    // 没有后续步骤时隐藏焦点并标记已看。
    val state = rememberRevealState()
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val mouthPx = with(LocalDensity.current) { HomeGuideRevealPadding.toPx() }
    // Keyed by step key and filled through HomeGuideScope by the content. isPlayable and the
    // settle wait in startPlayback both read from it.
    val visibility = remember { mutableStateMapOf<String, GuideTargetBounds>() }
    // Shared with the bubble's progress label and with advance; play is the only writer here.
    var index by remember { mutableStateOf(0) }
    val autoEnabled by controller.autoEnabled.collectAsState()
    val playRequested by controller.playRequested.collectAsState()
    // 目标已注册、有锚点，且按气泡朝向可播放时，该步骤才算可播。
    val isPlayable: (Int) -> Boolean = remember(state, view) {
        { i ->
            val step = HomeGuideStep.entries[i]
            // Bounds count only if reveal also holds the key, so an entry left in visibility for a
            // key reveal no longer holds is ignored.
            val bounds = if (state.containsRevealable(step.key)) visibility[step.key] else null
            bounds != null && isTargetPlayable(bounds, view.height, bubbleBelow(step))
        }
    }
    // 记下当前步骤并 reveal 该步骤的目标。
    val play: (Int) -> Unit = remember(scope, state) {
        { i ->
            index = i
            // tryReveal suspends, so it is launched and play returns before the reveal runs. index
            // is already updated, so the bubble shows the new progress.
            scope.launch { state.tryReveal(HomeGuideStep.entries[i].key) }
            Unit
        }
    }
    // 首次播放前等待各目标注册与锚点落定，然后从第一个可播步骤开始。
    val stepKeys = remember { HomeGuideStep.entries.map { it.key } }
    // Once true, later replays from manual requests skip the registration wait.
    val registrationSettled = remember { mutableStateOf(false) }
    val startPlayback: suspend () -> Unit = remember(stepKeys, state, isPlayable, play) {
        suspend {
            if (!registrationSettled.value) {
                awaitGuideRegistrationSettled(
                    stepKeys,
                    isRegistered = { state.containsRevealable(it) },
                    boundsOf = { visibility[it] },
                )
                // Set only after the wait finishes, so a start cancelled mid-wait waits again next
                // time.
                registrationSettled.value = true
            }
            // Always searches from step 0, so a replay starts at the first playable step whatever
            // index holds. If no step is playable, nothing is revealed and the guide is not marked
            // seen.
            val start = nextPlayableIndex(0, HomeGuideStep.entries.size, isPlayable)
            if (start != null) play(start)
        }
    }
    val finishGuide: () -> Unit = remember(scope, state, controller, onFinished) {
        {
            scope.launch {
                // The three steps run in order in one coroutine: the spotlight is hidden before
                // the guide is marked seen, and onFinished runs last.
                state.hide()
                controller.markHomeGuideSeen()
                onFinished()
            }
        }
    }
    // 「下一步」跳过不可播的步骤；无后续步骤即播完。
    val advance: () -> Unit = remember(isPlayable, finishGuide, play) {
        {
            // index is read when advance runs, not when the lambda was built. With index 1 and
            // step 2 unplayable, it plays step 3 if that is playable; past the last playable step
            // it finishes.
            val next = nextPlayableIndex(index + 1, HomeGuideStep.entries.size, isPlayable)
            if (next == null) finishGuide() else play(next)
        }
    }
    // 自动播放开启且尚未看过时，自动播一次。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so autoEnabled is checked only at first composition, and later changes to
        // it never start auto play.
        if (!autoEnabled || controller.isHomeGuideSeen()) return@LaunchedEffect
        startPlayback()
    }
    // 收到手动播放请求时先消费请求，再在组合作用域里从头播放。
    LaunchedEffect(playRequested) {
        if (playRequested) {
            // The request is cleared through the controller before playback begins, so each
            // request is handled once. Clearing it changes this effect's key and cancels the
            // effect, so playback is launched in the composition's scope, as guideAction does.
            controller.consumePlayRequest()
            scope.launch { startPlayback() }
        }
    }
    // Handed to the content via HomeGuideScope so the content can replay the guide; it launches in
    // the composition scope.
    val guideAction: () -> Unit = remember(scope, startPlayback) {
        { scope.launch { startPlayback() } }
    }
    // Rebuilt on every recomposition, so the content always sees the current index.
    val guideScope = HomeGuideScope(state, index, visibility, mouthPx, guideAction)

    // Tapping the target and tapping the overlay both advance, like the Next button; only the
    // bubble's skip button ends the guide early.
    Reveal(
        revealCanvasState = revealCanvasState,
        revealState = state,
        onRevealableClick = { advance() },
        onOverlayClick = { advance() },
        overlayContent = { key ->
            val step = HomeGuideStep.fromKey(key) ?: return@Reveal
            // 手势屏障的回调推进到下一步；气泡按 [bubbleBelow] 落在目标上方或下方。
            Box(Modifier.fillMaxSize()) {
                // Placed before the bubble in the Box, so the bubble draws on top and gets its own
                // button clicks.
                GuideGestureBarrier(onAdvance = advance)
                Box(modifier = bubbleModifier(step).guideBubbleSurface()) {
                    HomeGuideBubble(
                        step = step,
                        currentIndex = index,
                        stepCount = HomeGuideStep.entries.size,
                        onNext = advance,
                        onSkip = finishGuide,
                    )
                }
            }
        },
    ) {
        with(guideScope) {
            content()
        }
    }
}

/**
 * Aligns the bubble to the overlay's Bottom or Top according to bubbleBelow, with 16dp of padding
 * around it.
 */
private fun RevealOverlayScope.bubbleModifier(step: HomeGuideStep): Modifier =
    Modifier.align(
        if (bubbleBelow(step)) RevealOverlayArrangement.Bottom else RevealOverlayArrangement.Top,
        clip = false,
    ).padding(16.dp)

/**
 * A non-positive stepCount counts as the last step, so the button reads "完成". Likewise (4, 5) is
 * true and (3, 5) is false.
 */
fun isLastGuideStep(currentIndex: Int, stepCount: Int): Boolean =
    stepCount <= 0 || currentIndex >= stepCount - 1
