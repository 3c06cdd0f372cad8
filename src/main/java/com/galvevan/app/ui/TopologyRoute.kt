/*
 * Wires the topology screen into navigation. When invoked with the animation scope and back-stack
 * entry, it builds a TopologyViewModel from shared AppContainer dependencies and renders
 * TopologyScreen inside a page guide host. Taps on a segment navigate to the modeling route,
 * passing the segment name as a query argument.
 */
package com.galvevan.app.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.galvevan.app.ui.guide.asTargeter
import com.galvevan.feature.pipeline.topology.TopologyScreen
import com.galvevan.feature.pipeline.topology.TopologyViewModel
import com.svenjacobs.reveal.RevealCanvasState

/**
 * Receives its dependencies once at construction, so each invoke only reads them and never
 * rebuilds them.
 */
internal class TopologyRoute(
    private val container: AppContainer,
    private val revealCanvasState: RevealCanvasState,
    private val onBack: () -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Build the topology viewmodel with the manual AppContainer.
        val model: TopologyViewModel = rememberTopologyViewModel(container)
        // GuidePage.Topology selects this page's guide. The guide handed to the content is
        // converted with asTargeter before it reaches the screen.
        PageGuideHost(GuidePage.Topology, container.guideController, revealCanvasState) { guide ->
            TopologyScreen(
                viewModel = model,
                onBack = onBack,
                guideTarget = guide.asTargeter(),
                // tapping a segment in topology opens modeling for that segment.
                onStartCorrection = { name ->
                    navController.navigate("modeling?segmentName=${Uri.encode(name)}") {
                        // Uri.encode escapes characters such as spaces or '&' in the name, so "A
                        // B" becomes "A%20B" and cannot split the query string. launchSingleTop
                        // keeps repeated taps from stacking a second modeling entry when modeling
                        // is already on top.
                        launchSingleTop = true
                    }
                },
            )
        }
    }
}
