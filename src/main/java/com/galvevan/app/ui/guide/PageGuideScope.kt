/*
 * Lets a page's composables join its guide. target() makes a composable revealable under a key and
 * keeps its window bounds in the shared map, so its position can be checked later. start() hands
 * off to the caller's start action.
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

public class PageGuideScope(
    private val revealState: RevealState,
    public val currentIndex: Int,
    private val visibility: MutableMap<String, GuideTargetBounds>,
    private val revealPaddingPx: Float,
    private val onStart: () -> Unit
) {
  /**
   * Read straight from the reveal state, so it follows the overlay without separate bookkeeping.
   */
  public val isActive: Boolean
    get() = revealState.isVisible

  public fun start() {
    onStart()
  }

  /** Registers [key] as a revealable guide target and records its padded window bounds. */
  public fun target(key: String): Modifier = Modifier.onGloballyPositioned({ coords ->
      val rect = coords.boundsInWindow()
      // Runs on every layout pass and overwrites the entry, widening each side by the padding:
      // left 100 with 8 px is stored as 92, and right 300 as 308.
      visibility[key] = GuideTargetBounds(
          rect.left - revealPaddingPx,
          rect.top - revealPaddingPx,
          rect.right + revealPaddingPx,
          rect.bottom + revealPaddingPx,
      )
    }).revealable(key, revealState, RevealShape.RoundRect(10.dp), PaddingValues(REVEAL_PADDING))
}
