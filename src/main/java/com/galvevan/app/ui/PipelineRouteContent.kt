/*
 * Builds the pipeline navigation destination by getting a PipelineViewModel from the current
 * view-model store owner and showing PipelineScreen, through PipelineGuideContent, inside the
 * pipeline page guide. The view model
 * gets its repositories and import use case from the shared AppContainer, plus a suspend loader
 * that reads bundled demo JSON. Requests to open a segment's result go to the result route through
 * the shared NavHostController.
 */
package com.galvevan.app.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.galvevan.feature.pipeline.PipelineViewModel
import com.svenjacobs.reveal.RevealCanvasState

internal class PipelineRouteContent(
    private val container: AppContainer,
    private val revealCanvasState: RevealCanvasState,
    private val onBack: () -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only the application context is captured, so the loader lambda kept by the view model
        // holds no activity.
        val application = LocalContext.current.applicationContext
        // The factory runs only when the store has no PipelineViewModel yet, so recompositions
        // reuse the same instance.
        val pipelineViewModel = viewModel {
            PipelineViewModel(
                areaRepository = container.areaRepository,
                pipelineRepository = container.pipelineRepository,
                importPipelineUseCase = container.importPipelineUseCase,
                loadDemoPipelineJson = suspend {
                    // Each call reopens the asset, and use closes the stream even when reading
                    // throws.
                    application.assets.open("demo-pipeline-exchange-v1.json").use { it.bufferedReader().readText() }
                },
            )
        }
        PageGuideHost(GuidePage.Pipeline, container.guideController, revealCanvasState) { guide ->
            PipelineGuideContent(
                viewModel = pipelineViewModel,
                onBack = onBack,
                navController = navController,
                onOpenResultStub = { segmentName ->
                    navController.navigate("${GuidePage.Result.route}?segmentName=${Uri.encode(segmentName)}") {
                        // With launchSingleTop, if the result route is already on top, no second
                        // copy is pushed; a name like "A/B 1" is encoded as "A%2FB%201" so it
                        // stays one query value.
                        launchSingleTop = true
                    }
                },
            )(guide)
        }
    }
}
