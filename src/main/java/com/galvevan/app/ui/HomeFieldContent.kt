/*
 * Links the home field screen to navigation. It builds six callbacks, each pushing one fixed route
 * onto the NavHostController, and passes them to HomeFieldScreen along with the guide scope and
 * view model it was given.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galvevan.app.ui.guide.HomeGuideScope
import com.galvevan.app.ui.index.HomeFieldScreen
import com.galvevan.feature.pipeline.topology.TopologyViewModel

internal class HomeFieldContent(
    private val navController: NavHostController,
    private val viewModel: TopologyViewModel
) {
    @Composable
    operator fun invoke(guide: HomeGuideScope) {
        // Each lambda is created again on every composition and simply calls navigate with its
        // route string. Tapping settings, for example, runs navigate("settings"). Each route must
        // match a destination registered on the nav graph, or navigate throws
        // IllegalArgumentException.
        val onOpenSearchPreview = { navController.navigate("searchpreview") }
        val onOpenInspectionWork = { navController.navigate("inspectionwork") }
        val onOpenInspection = { navController.navigate("inspection") }
        val onOpenTopology = { navController.navigate("topology") }
        val onOpenPreview = { navController.navigate("preview") }
        val onOpenSettings = { navController.navigate("settings") }
        HomeFieldScreen(
            onOpenSearch = onOpenSearchPreview,
            onOpenInspectionWork = onOpenInspectionWork,
            onOpenInspectionRecords = onOpenInspection,
            onOpenTopology = onOpenTopology,
            onOpenPreview = onOpenPreview,
            onOpenSettings = onOpenSettings,
            guide = guide,
            viewModel = viewModel
        )
    }
}
