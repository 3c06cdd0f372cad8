/*
 * Packs the scope, visibility flag, reveal state, controller, page and finish callback into a
 * no-argument function object that runs pageGuideHostLambda7 with them.
 */
package com.galvevan.app.ui.guide

import androidx.compose.runtime.MutableState
import com.svenjacobs.reveal.RevealState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/** 收尾：结束当前步，再在协程里收起聚光、标记已看并回调。 */
internal fun pageGuideHostLambda7(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    revealState: RevealState,
    controller: GuideController,
    page: GuidePage,
    onFinished: () -> Unit,
): Any? {
  state.value = false
  return scope.launch { finishGuide(revealState, controller, page, onFinished) }
}
