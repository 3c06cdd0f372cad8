/*
 * Renders the inspection-work hub inside the page guide host for GuidePage.InspectionWork. The
 * host supplies a guide scope, which goes to InspectionWorkScreen together with the back callback
 * and two navigation callbacks. Those callbacks push the "ar" and "inspection" routes onto the
 * shared NavHostController.
 */
package com.galvevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.svenjacobs.reveal.RevealCanvasState

/**
 * Composable host for the inspection-work hub, with entries to the AR and
 * inspection screens.
 */
internal class InspectionWorkDestination(
    private val container: AppContainer,
    private val revealCanvasState: RevealCanvasState,
    private val onBack: () -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PageGuideHost(
            page = GuidePage.InspectionWork,
            controller = container.guideController,
            revealCanvasState = revealCanvasState,
            content = { guide ->
                val onArClick = remember(navController) { { navController.navigate("ar") } }
                val onInspectionClick = remember(navController) { { navController.navigate("inspection") } }
                InspectionWorkScreen(
                    onBack = onBack,
                    onArClick = onArClick,
                    onInspectionClick = onInspectionClick,
                    guide = guide,
                )
            },
        )
    }
}
