/*
 * Asks the reveal state to show the step at the given index. An index outside the list throws.
 */
package com.galvevan.app.ui.guide

import com.svenjacobs.reveal.RevealState

internal suspend fun revealGuideStep(revealState: RevealState, steps: List<GuideStep>, index: Int) {
  val step = steps[index]
  val key = step.key
  revealState.tryReveal(key = key)
}
