/*
 * Provides the body of the search and preview navigation destination. It gets the topology view
 * model through rememberTopologyViewModel and renders SearchPreviewGuideContent inside the
 * SearchPreview page guide, using the container's guide controller and the caller's reveal canvas
 * state.
 */
package com.galvevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.svenjacobs.reveal.RevealCanvasState

/**
 * 搜索 / 预览 route. Shows the search screen, backed by the shared topology view model, inside the
 * search / preview page guide.
 */
internal class SearchPreviewRoute(
    private val container: AppContainer,
    private val revealCanvasState: RevealCanvasState,
    private val onBack: () -> Unit,
    private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // A new SearchPreviewGuideContent is built on each recomposition. It holds only the callback,
    // the controller and this model, so no screen state is lost when it is replaced.
    val model = rememberTopologyViewModel(container)
    PageGuideHost(
      page = GuidePage.SearchPreview,
      controller = container.guideController,
      revealCanvasState = revealCanvasState,
      content = { SearchPreviewGuideContent(onBack, navController, model)(it) },
    )
  }
}
