/*
 * Wraps a page's content with a step-by-step usage guide built on the Reveal spotlight library.
 * Content marks its targets through PageGuideScope, and the host keeps each key's bounds in a
 * shared registry. Playback waits for registration to settle, then spotlights the first playable
 * step. Each tap advances to the next playable step; when none is left, the host hides the
 * spotlight, marks the page seen and calls onFinish. If no step can play at start, a dialog lists
 * every step as text instead.
 */
package com.galvevan.app.ui.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** 按 scope 标记引导目标；scope 为 null 时原样返回 */
fun Modifier.guideTarget(scope: PageGuideScope?, key: String): Modifier =
    if (scope != null) then(scope.target(key)) else this

/**
 * 没有 [PageGuideHost] 包裹时 `targeter` 为 null，原样返回；
 * 有则按 [key] 标记可引导目标。
 */
fun Modifier.guideTarget(targeter: ((String) -> Modifier)?, key: String): Modifier =
    if (targeter != null) then(targeter(key)) else this

/** [PageGuideScope] → 页面内可用的目标标记函数（null scope → null） */
fun PageGuideScope?.asTargeter(): ((String) -> Modifier)? =
    this?.let { scope -> { key -> Modifier.guideTarget(scope, key) } }

/** 聚光高亮在目标外的留白 */
internal val REVEAL_PADDING = 4.dp

/**
 * 页面引导气泡：[BlueprintCard] 内显示步骤编号、标题、说明、示例，
 * 以及「跳过」和「下一步/完成」。
 */
@Composable
fun PageGuideBubble(
    step: GuideStep,
    currentIndex: Int,
    stepCount: Int,
    onNext: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card width is capped at 360.dp so the bubble stays narrow on wide screens; the caller
    // places it with its own modifier.
    BlueprintCard(
        modifier = modifier.widthIn(max = 360.dp),
        contentPadding = PaddingValues(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The label text comes from currentIndex and stepCount, so the host must pass the same
            // index it is spotlighting.
            BlueprintChip(text = guideStepLabel(currentIndex, stepCount), tone = BlueprintChipTone.Accent)
            Spacer(Modifier.weight(1f))
            Text("使用导引", style = MaterialTheme.typography.labelSmall, color = BlueprintPalette.ink3)
        }
        Spacer(Modifier.height(8.dp))
        Text(step.title, style = MaterialTheme.typography.titleMedium, color = BlueprintPalette.ink, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(step.body, style = MaterialTheme.typography.bodyMedium, color = BlueprintPalette.ink2)
        Spacer(Modifier.height(6.dp))
        Text(step.example, style = MaterialTheme.typography.bodySmall, color = BlueprintPalette.blueDeep)
        Spacer(Modifier.height(12.dp))
        // 导航行：跳过 / 下一步（末步为完成）
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            BlueprintButton(text = "跳过", onClick = onSkip, variant = BlueprintButtonVariant.Text)
            // The primary button's label depends only on the index, while onNext decides whether
            // to play another step or finish. On a non-final step that has no later playable step,
            // "下一步" therefore still ends the guide.
            BlueprintButton(text = if (isLastGuideStep(currentIndex, stepCount)) "完成" else "下一步", onClick = onNext)
        }
    }
}

/**
 * 包在页面内容外，承载页面使用导引：自动引导开启且该页未看过时自动播放一次，
 * 找不到可播步骤时改弹文字说明对话框；未在引导时显示「开始」按钮。
 *
 * @param page 当前页面的引导定义
 * @param controller 引导开关与已看记录
 * @param revealCanvasState Reveal 库的 canvas 状态
 * @param onFinish 引导结束后的回调
 * @param content 页面内容，[PageGuideScope] 提供目标标记与 `start()`
 */
@Composable
fun PageGuideHost(
    page: GuidePage,
    controller: GuideController,
    revealCanvasState: RevealCanvasState,
    onFinish: () -> Unit = {},
    content: @Composable (PageGuideScope) -> Unit,
) {
    val revealState = rememberRevealState()
    val steps = page.steps
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // This converts the 4.dp spotlight margin once per composition, for example to 11px at a
    // density of 2.75.
    val revealPaddingPx = with(LocalDensity.current) { REVEAL_PADDING.toPx() }

    // 步骤 key → 目标 bounds 注册表
    val boundsRegistry = remember { mutableStateMapOf<String, GuideTargetBounds>() }
    // This is an index into page.steps and must stay within 0 until steps.size, because
    // isPlayable, play and the tracking effect all index steps with it.
    var currentIndex by remember { mutableStateOf(0) }
    // This is true from play() until finishGuide(), and it gates the target-tracking effect below.
    var stepActive by remember { mutableStateOf(false) }
    // This is set only when startPlayback finds no playable step, and it is cleared by either
    // button of the dialog.
    var fallbackVisible by remember { mutableStateOf(false) }

    // 目标已注册、有 bounds 且在视口内可播时，该步才可播
    val isPlayable: (Int) -> Boolean = remember(steps, revealState, view) {
        { index ->
            val step = steps[index]
            // A step is playable only if Reveal knows its key and the registry holds its bounds.
            // The bounds are read at call time from the remembered map, so fresh registrations
            // count even though the map is not a remember key.
            revealState.containsRevealable(step.key) &&
                boundsRegistry[step.key]?.let { bounds ->
                    isTargetPlayable(bounds, view.height, step.placeBelow)
                } == true
        }
    }
    val play: (Int) -> Unit = remember(scope, revealState, steps) {
        { index ->
            stepActive = true
            currentIndex = index
            // The index and active flag are set before this launch, so the tracking effect
            // restarts for the new step while the reveal animation runs.
            scope.launch {
                revealState.reveal(steps[index].key)
            }
        }
    }
    // The wait for registration happens only on the first start. Later starts, including the
    // 「使用导引」 button, go straight to finding a playable step.
    var registrationSettled by remember { mutableStateOf(false) }
    val stepKeys = remember(page) { steps.map { it.key } }
    val startPlayback: suspend () -> Unit = remember(stepKeys, revealState, steps, isPlayable, play) {
        suspend {
            // 等目标注册稳定后再找第一个可播步
            if (!registrationSettled) {
                awaitGuideRegistrationSettled(stepKeys, { revealState.containsRevealable(it) }, { boundsRegistry[it] })
                registrationSettled = true
            }
            // The search begins at 0 on every start, so replaying the guide always restarts from
            // the top.
            val first = nextPlayableIndex(0, steps.size, isPlayable)
            if (first == null) {
                fallbackVisible = true
            } else {
                play(first)
            }
        }
    }

    // 收尾：结束当前步，并在协程里收起聚光、标记该页已看
    val finishGuide: () -> Unit = remember(scope, revealState, controller, page, onFinish) {
        {
            // This is cleared synchronously so the tracking effect stops before the spotlight is
            // hidden.
            stepActive = false
            scope.launch {
                revealState.hide()
                // The page is marked seen only after hide() returns, and onFinish then runs last.
                // Skipping uses this same path, so a skipped guide also counts as seen.
                controller.markPageSeen(page.id)
                onFinish()
            }
        }
    }

    // 推进到下一个可播步，没有则收尾
    val advance: () -> Unit = remember(steps, finishGuide, play, isPlayable) {
        {
            // For example, from step 0 the search starts at 1; a null result ends the guide
            // through finishGuide.
            when (val next = nextPlayableIndex(currentIndex + 1, steps.size, isPlayable)) {
                null -> finishGuide()
                else -> play(next)
            }
        }
    }

    // 当前步激活时，跟踪目标是否仍已注册以及聚光是否可见
    LaunchedEffect(currentIndex, stepActive) {
        // Because currentIndex and stepActive are the keys, any earlier collector is cancelled
        // each time play() moves to another step.
        if (!stepActive) return@LaunchedEffect
        val step = steps[currentIndex]
        val key = step.key
        snapshotFlow { (revealState.containsRevealable(key) to revealState.isVisible) }
            .distinctUntilChanged()
            .collect { (playable, _) ->
                if (!playable) {
                    // This runs when the current step's key stops being revealable, such as when
                    // its target leaves the composition. It is handed the live registry and view
                    // height, so the bounds and viewport can be checked at that moment.
                    clearGuideHighlightForUnplayableStep(
                        revealState = revealState,
                        boundsByKey = boundsRegistry,
                        viewportHeightPx = view.height,
                        step = step,
                    )
                }
            }
    }

    // 自动引导开启且该页未看过时，进页面自动播放一次
    val pageAutoEnabled by controller.autoEnabled.collectAsState()
    // The Unit key means this check runs once per entry to the page. A later change to autoEnabled
    // does not start playback while the page stays open.
    LaunchedEffect(Unit) {
        if (pageAutoEnabled && !controller.isPageSeen(page.id)) startPlayback()
    }

    // Here the suspend startPlayback is adapted to a plain click callback by launching it in the
    // composition's scope.
    val startAction: () -> Unit = remember(scope, startPlayback) { { scope.launch { startPlayback() } } }
    // This is rebuilt on every recomposition so content always sees the current index, the shared
    // registry and the padding in pixels.
    val runtimeScope = PageGuideScope(revealState, currentIndex, boundsRegistry, revealPaddingPx, startAction)

    if (fallbackVisible) {
        // Dismissing by tapping outside only hides the dialog without marking the page seen, so
        // auto-play tries again on the next visit. Only the confirm button records the page, and
        // neither path calls onFinish.
        AlertDialog(
            onDismissRequest = { fallbackVisible = false },
            title = { Text("${page.displayName} · 使用导引") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Numbering is 1-based, so index 0 shows as "1.", and every step is listed
                    // whether or not it could play.
                    steps.forEachIndexed { index, step ->
                        Text("${index + 1}. ${step.title}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            text = step.body,
                            color = Color(0xFF455A64),
                            fontSize = 13.sp,
                        )
                        Text(
                            text = "例：${step.example}",
                            color = Color(0xFF6D4C41),
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        fallbackVisible = false
                        controller.markPageSeen(page.id)
                    },
                ) {
                    Text("完成")
                }
            },
        )
    }

    // Taps on the highlighted target and taps on the dimmed overlay both call advance, so any tap
    // moves the guide forward.
    Reveal(
        revealCanvasState = revealCanvasState,
        onRevealableClick = { advance() },
        onOverlayClick = { advance() },
        revealState = revealState,
        overlayContent = { stepKey ->
            GuidePage.stepFor(page, stepKey)?.let { step ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // 全屏手势屏蔽：点气泡外区域也推进到下一步
                    GuideGestureBarrier(onAdvance = advance)
                    // The bubble sits at the bottom of the screen when placeBelow is true and at
                    // the top otherwise, inset by 16.dp.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        contentAlignment = if (step.placeBelow) Alignment.BottomCenter else Alignment.TopCenter,
                    ) {
                        Box(Modifier.guideBubbleSurface(), contentAlignment = Alignment.TopStart) {
                            // 气泡自带编号芯片标识当前第几步
                            PageGuideBubble(
                                step = step,
                                currentIndex = currentIndex,
                                stepCount = steps.size,
                                onNext = advance,
                                onSkip = finishGuide,
                            )
                        }
                    }
                }
            }
        },
    ) {
        // 未在引导时，右下角显示「开始」按钮
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            content(runtimeScope)
            // The button hides while the spotlight is visible, so it cannot restart playback in
            // the middle of a step.
            if (!revealState.isVisible) {
                // This calls start() on the scope, which was built with startAction. The 92.dp
                // bottom padding keeps the button above the bottom tab bar.
                Button(
                    onClick = { runtimeScope.start() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 14.dp, bottom = 92.dp), // 躲开底部 tab 栏
                    colors = ButtonDefaults.buttonColors(
                        // 琥珀色底 + 深色字
                        containerColor = Color(0xFFFFC107),
                        contentColor = Color(0xFF1A1A1A),
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp),
                ) {
                    Text("使用导引")
                }
            }
        }
    }
}

/** 按步骤位置把气泡对齐到聚光目标的上方或下方 */
private fun RevealOverlayScope.bubbleModifier(step: GuideStep): Modifier {
    // Placing the bubble below the target uses Reveal's Bottom arrangement, and placing it above
    // uses Top, matching the alignment choice used in PageGuideHost.
    val vertical: RevealOverlayArrangement.Vertical =
        if (step.placeBelow) RevealOverlayArrangement.Bottom else RevealOverlayArrangement.Top
    return Modifier
        .align(vertical)
        .padding(16.dp)
}
