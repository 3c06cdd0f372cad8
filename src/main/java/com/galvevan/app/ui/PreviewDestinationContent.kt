/*
 * Builds the preview destination: it fetches a preview view model and a separately keyed modeling
 * view model from the view model store, both fed from the container's shared repositories. It
 * wraps the modeling one in an edit session bound to this composition's coroutine scope, then
 * shows the preview inside the page guide host. The view models outlive recomposition, but the
 * session lasts only while this composable stays in composition.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.galvevan.core.domain.scene3d.AssetGeoSceneLoader
import com.galvevan.feature.modeling.ModelingPreviewEditSession
import com.galvevan.feature.modeling.ModelingViewModel
import com.galvevan.feature.pipeline.preview.PreviewViewModel
import com.galvevan.feature.pipeline.preview.SharedPreferencesPreviewDisplayPreferences
import com.svenjacobs.reveal.RevealCanvasState

/** The preview destination of the navigation graph. */
@Composable
internal fun PreviewDestinationContent(
    container: AppContainer,
    revealCanvasState: RevealCanvasState,
    onBack: () -> Unit,
    navController: NavHostController,
) {
    // The application context, not the activity, is captured so the lambdas stored in the
    // longer-lived view models never hold the activity.
    val context = LocalContext.current.applicationContext
    val previewViewModel: PreviewViewModel = viewModel(
        factory = viewModelFactory {
            // Runs only when the store has no PreviewViewModel yet, so container values are read
            // once at first creation and reused across recompositions and configuration changes.
            initializer {
                // Asset readers are lambdas, so each load reopens its asset; unreadable ones give
                // null (elevation, scene) instead of failing the load.
                PreviewViewModel(
                    areaRepository = container.areaRepository,
                    pipelineRepository = container.pipelineRepository,
                    importUseCase = container.importPipelineUseCase,
                    demoAssetReader = { context.assets.open("demo-pipeline-exchange-v1.json").use { it.bufferedReader().readText() } },
                    ledgerRepository = container.ledgerRepository,
                    ledgerInspectionRepository = container.ledgerInspectionRepository,
                    elevationAssetReader = ViewModelElevationLoader(this, context),
                    geoSceneLoader = AssetGeoSceneLoader(readAssetText = { path ->
                        // Missing or unreadable assets yield null instead of failing the load.
                        runCatching { context.assets.open(path).bufferedReader().use { it.readText() } }.getOrNull()
                    }),
                    displayPreferences = SharedPreferencesPreviewDisplayPreferences(context),
                )
            }
        },
    )
    // Modeling view model and edit session let the preview edit the model in place;
    // the key keeps this instance apart from the modeling screen's own one.
    val modelingViewModel: ModelingViewModel = viewModel(
        key = "preview-inline-modeling",
        factory = viewModelFactory {
            initializer {
                // Shares the preview's repositories, so edits made here show up in the preview's
                // data sources.
                ModelingViewModel(
                    areaRepository = container.areaRepository,
                    pipelineRepository = container.pipelineRepository,
                    junctionRepository = container.junctionRepository,
                    changeLogRepository = container.changeLogRepository,
                    transactionRunner = container.transactionRunner,
                    ledgerRepository = container.ledgerRepository,
                    geoAssetReader = Pipeline3dFixedJsonLoader(context),
                    elevationAssetReader = { readElevationJson(context) },
                )
            }
        },
    )
    // This scope is cancelled when the destination leaves composition, which stops session work
    // even though modelingViewModel lives on.
    val coroutineScope = rememberCoroutineScope()
    // Keyed on both inputs, the session is rebuilt only when either of them changes.
    val previewEditSession = remember(modelingViewModel, coroutineScope) {
        ModelingPreviewEditSession(modelingViewModel, coroutineScope)
    }
    // The host wraps the screen so guide overlays for the Preview page draw on revealCanvasState.
    PageGuideHost(page = GuidePage.Preview, controller = container.guideController, revealCanvasState = revealCanvasState) {
        PreviewGuideContent(previewViewModel, onBack, navController, previewEditSession)(it)
    }
}
