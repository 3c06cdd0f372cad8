/*
 * Fills the page-guide content slot with the search screen. It passes the whole guide scope and
 * the topology view model straight to SearchFieldScreen and maps each open callback to navigation
 * with a fixed route string.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.app.ui.index.SearchFieldScreen
import com.galvevan.feature.pipeline.topology.TopologyViewModel

/** Shows [SearchFieldScreen] inside the search / preview page guide, passing the guide scope on. */
internal class SearchPreviewGuideContent(
    private val onBack: () -> Unit,
    private val navController: NavHostController,
    private val viewModel: TopologyViewModel,
) {
  @Composable
  operator fun invoke(guide: PageGuideScope) {
    // NavController.navigate throws if a route string names no destination registered on this
    // controller, so these strings must match the graph's routes.
    SearchFieldScreen(
        onBack = onBack,
        onOpenTopology = { navController.navigate("topology") },
        onOpenPreview = { navController.navigate("preview") },
        onOpenPipeline = { navController.navigate("pipeline") },
        onOpenModeling = { navController.navigate("modeling") },
        onOpenDrill = { navController.navigate("drill") },
        guide = guide,
        viewModel = viewModel,
    )
  }
}
