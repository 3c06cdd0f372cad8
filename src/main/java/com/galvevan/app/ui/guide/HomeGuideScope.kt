/*
 * Gives the home screen a modifier that registers a composable as a reveal target. The same
 * modifier records the target's padded window bounds into the shared visibility map under the step
 * key, which is the map that visibility checks read. isActive mirrors whether the reveal overlay
 * is showing, and start simply runs the owner's onStart callback.
 */
package com.galvevan.app.ui.guide

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.svenjacobs.reveal.RevealShape
import com.svenjacobs.reveal.RevealState
import com.svenjacobs.reveal.revealable

class HomeGuideScope(
    private val revealState: RevealState,
    val currentIndex: Int,
    private val visibility: MutableMap<String, GuideTargetBounds>,
    private val revealPaddingPx: Float,
    private val onStart: () -> Unit,
) {
    val isActive: Boolean get() = revealState.isVisible

    fun start() = onStart()

    /**
     * The map entry is overwritten on every layout pass, so it follows scrolling and resizing.
     */
    fun target(step: HomeGuideStep): Modifier =
        Modifier.onGloballyPositioned { c ->
            // 记录含揭示留白的窗口坐标区域
            c.boundsInWindow().also { b ->
                visibility[step.key] = GuideTargetBounds(
                    b.left - revealPaddingPx, b.top - revealPaddingPx,
                    b.right + revealPaddingPx, b.bottom + revealPaddingPx,
                )
            }
        }.revealable(
            key = step.key,
            revealState = revealState,
            shape = RevealShape.RoundRect(10.dp),
            padding = PaddingValues(HomeGuideRevealPadding),
        )
}
