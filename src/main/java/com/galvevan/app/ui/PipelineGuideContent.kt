/*
 * Supplies the pipeline catalog's guide content by showing PipelineScreen on the given view model,
 * with the guide scope converted into a targeter. Selecting a pipeline pushes the "topology"
 * route; opening a segment's result goes to [onOpenResultStub].
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.app.ui.guide.asTargeter
import com.galvevan.feature.pipeline.PipelineScreen
import com.galvevan.feature.pipeline.PipelineViewModel

/**
 * Guide content for the pipeline catalog, with navigation to the topology
 * screen.
 */
internal class PipelineGuideContent(
    private val viewModel: PipelineViewModel,
    private val onBack: () -> Unit,
    private val navController: NavHostController,
    private val onOpenResultStub: (String) -> Unit = {},
) {
    @Composable
    operator fun invoke(guide: PageGuideScope) {
        // The callback takes no argument, so the navigation carries no identity of the selected
        // pipeline. It is remembered per controller to stay stable across recompositions.
        val onTopologyClick = remember(navController) { { navController.navigate("topology") } }
        PipelineScreen(
            viewModel = viewModel,
            onBack = onBack,
            onOpenTopology = onTopologyClick,
            guideTarget = guide.asTargeter(),
            onOpenResultStub = onOpenResultStub,
        )
    }
}
