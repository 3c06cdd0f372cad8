/*
 * Builds the modeling page by creating a ModelingViewModel and handing it to the page guide host
 * for GuidePage.Modeling. The repositories, transaction runner, RTK and AR runtimes come from the
 * container, and the segment id and name come from the back stack entry's arguments. Reading the
 * demo bundle and resolving the application are passed in as lambdas, so that work is left to the
 * view model.
 */
package com.galvevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry

import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.galvevan.feature.modeling.ModelingViewModel
import com.svenjacobs.reveal.RevealCanvasState

/**
 * Composable host for the modeling feature: builds its [ModelingViewModel]
 * from the container's repositories and the segment-scoped nav args, with the
 * demo exchange bundle read from bundled assets, then renders it inside the
 * page guide host.
 */
internal class ModelingDestination(
    private val container: AppContainer,
    private val revealCanvasState: RevealCanvasState,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val context = LocalContext.current
        // The lambdas below are captured by a view model that outlives this composition, so they
        // hold the application context rather than the Activity-bound one.
        val appContext = context.applicationContext
        // Either value is null when the entry has no arguments or lacks the key, and it is passed
        // on as null.
        val segmentId = entry.arguments?.getString("segmentId")
        val segmentName = entry.arguments?.getString("segmentName")
        // viewModel() without a key returns the instance already stored in the current owner, so
        // the factory runs only on first creation; later argument changes do not rebuild the view
        // model.
        val modelingViewModel: ModelingViewModel = viewModel(
            factory = remember(container, segmentId, segmentName, appContext) {
                viewModelFactory {
                    // The initializer runs with the CreationExtras as its receiver, which lets the
                    // provider below look up APPLICATION_KEY and fall back to appContext when it
                    // is absent.
                    initializer {
                        // The asset is opened and read in full only when the view model calls
                        // demoBundleReader, and use closes the stream after readText.
                        ModelingViewModel(
                            areaRepository = container.areaRepository,
                            pipelineRepository = container.pipelineRepository,
                            junctionRepository = container.junctionRepository,
                            changeLogRepository = container.changeLogRepository,
                            transactionRunner = container.transactionRunner,
                            rtkSessionEngine = container.rtkSessionEngine,
                            initialSegmentId = segmentId,
                            initialSegmentName = segmentName,
                            ledgerRepository = container.ledgerRepository,
                            geoAssetReader = {
                                appContext.assets.open("demo-pipeline-exchange-v1.json")
                                    .bufferedReader().use { it.readText() }
                            },
                            elevationAssetReader = EditModelingElevationLoader(
                                this@initializer,
                                // Prefer the application supplied through the creation extras.
                                this@initializer[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                                    ?: appContext,
                            ),
                            arRuntime = container.arRuntime,
                        )
                    }
                }
            },
        )
        // The guide content wraps the same view model and back callback, so the guide overlay and
        // the screen share its state.
        PageGuideHost(
            page = GuidePage.Modeling,
            controller = container.guideController,
            revealCanvasState = revealCanvasState,
            content = { guide -> ModelingGuideContent(guide, modelingViewModel, onBack) },
        )
    }
}
