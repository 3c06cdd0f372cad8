/*
 * Sets up the drill destination. The composable obtains a DrillViewModel through a factory that
 * draws the area, pipeline and RTK session dependencies from the container. It then renders
 * DrillScreen inside the drill page guide host, so guide steps can point at screen elements on the
 * shared reveal canvas.
 */
package com.galvevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.galvevan.app.ui.guide.asTargeter
import com.galvevan.feature.pipeline.drill.DrillScreen
import com.galvevan.feature.pipeline.drill.DrillViewModel
import com.svenjacobs.reveal.RevealCanvasState

/**
 * Builds the [DrillViewModel] from the container's repositories and shows [DrillScreen] inside the
 * drill page guide.
 */
@Composable
fun DrillRoute(
    container: AppContainer,
    revealCanvasState: RevealCanvasState,
    onBack: () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext

    // The initializer runs only when the current ViewModelStoreOwner holds no DrillViewModel yet;
    // recompositions reuse the stored instance, so the container is read once per owner.
    val viewModel: DrillViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                DrillViewModel(
                    areaRepository = container.areaRepository,
                    pipelineRepository = container.pipelineRepository,
                    rtkSessionEngine = container.rtkSessionEngine,
                )
            }
        },
    )

    // The guide scope's targeter is handed to the screen so its elements register with this page's
    // guide.
    PageGuideHost(
        page = GuidePage.Drill,
        controller = container.guideController,
        revealCanvasState = revealCanvasState,
    ) { guide ->
        DrillScreen(
            viewModel = viewModel,
            onBack = onBack,
            guideTarget = guide.asTargeter(),
        )
    }
}
