/*
 * Provides the body of the AR camera navigation destination. It obtains an ArViewModel wired to
 * the container's repositories, use cases, recorders and app scope, then renders ArGuideContent
 * inside the AR page guide. Because the model comes from the lifecycle viewModel helper, the same
 * instance survives recomposition and configuration changes while its owner stays alive.
 */
package com.galvevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.galvevan.feature.arview.ArViewModel
import com.svenjacobs.reveal.RevealCanvasState

/**
 * AR-camera route. Builds the [ArViewModel] from the container's dependencies and shows the AR
 * screen inside the AR page guide.
 */
internal class ArRoute(
    private val container: AppContainer,
    private val revealCanvasState: RevealCanvasState,
    private val onBack: () -> Unit,
    private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // The factory lambda runs only when no ArViewModel exists yet for the current
    // ViewModelStoreOwner. Later calls return the stored instance, so the container's dependencies
    // are read once per owner rather than on every recomposition.
    val model = viewModel<ArViewModel> {
      ArViewModel(
        arRuntime = container.arRuntime,
        areaRepository = container.areaRepository,
        pipelineRepository = container.pipelineRepository,
        inspectionRepository = container.inspectionRepository,
        attachmentRepository = container.attachmentRepository,
        alignmentRepository = container.alignmentRepository,
        solveMarkerAlignmentUseCase = container.solveMarkerAlignmentUseCase,
        recordInspectionWithDefectUseCase = container.recordInspectionWithDefectUseCase,
        exportTrajectoryUseCase = container.exportTrajectoryUseCase,
        trajectoryRecorder = container.trajectoryRecorder,
        rtkSessionEngine = container.rtkSessionEngine,
        ledgerRepository = container.ledgerRepository,
        appScope = container.appScope,
      )
    }

    PageGuideHost(
      page = GuidePage.AR,
      controller = container.guideController,
      revealCanvasState = revealCanvasState,
      content = { ArGuideContent(model, onBack, navController)(it) },
    )
  }
}
