/*
 * Packs the scope, visibility flag, reveal state, controller, page and finish callback into a
 * no-argument function object that runs pageGuideHostLambda7 with them.
 */
package com.galvevan.app.ui.guide

import androidx.compose.runtime.MutableState
import com.svenjacobs.reveal.RevealState
import kotlinx.coroutines.CoroutineScope

internal class PageGuideHostLambda7(
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val revealState: RevealState,
    private val controller: GuideController,
    private val page: GuidePage,
    private val onFinished: () -> Unit
) : () -> Any? {
  /**
   * Each call passes the same captured values again, and nothing is cached between calls.
   */
  override operator fun invoke(): Any? = pageGuideHostLambda7(
      scope = scope,
      state = state,
      revealState = revealState,
      controller = controller,
      page = page,
      onFinished = onFinished
  )
}
