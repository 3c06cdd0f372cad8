/*
 * Hides the overlay, records the page as seen, then calls back that the guide is over.
 */
package com.galvevan.app.ui.guide

import com.svenjacobs.reveal.RevealState

internal suspend fun finishGuide(revealState: RevealState, controller: GuideController, page: GuidePage, onFinished: () -> Unit) {
  revealState.hide()
  controller.markPageSeen(pageId = page.id)
  onFinished()
}
