/*
 * Composes the home destination. It obtains a TopologyViewModel through rememberTopologyViewModel
 * using the app container. It then hosts the home field screen inside HomeGuideHost with the
 * container's guide controller and the shared reveal canvas state.
 */
package com.galvevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.HomeGuideHost
import com.galvevan.feature.pipeline.topology.TopologyViewModel
import com.svenjacobs.reveal.RevealCanvasState

internal class HomeGuideContent(
    private val container: AppContainer,
    private val revealCanvasState: RevealCanvasState,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Taken outside the content lambda, so HomeFieldContent receives this value instead of
        // fetching its own.
        val viewModel: TopologyViewModel = rememberTopologyViewModel(container)
        // The host supplies the HomeGuideScope that becomes the guide argument of
        // HomeFieldContent.
        HomeGuideHost(
            controller = container.guideController,
            revealCanvasState = revealCanvasState,
            content = {
                val guide = this
                // The tool buttons sit over the map; they are the home guide's remaining targets.
                Box(Modifier.fillMaxSize()) {
                    HomeFieldContent(navController, viewModel)(guide)
                    HomeToolsOverlay(container, navController, guide)
                }
            }
        )
    }
}
