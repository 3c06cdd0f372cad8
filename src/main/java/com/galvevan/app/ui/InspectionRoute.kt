/*
 * Wires the inspection screen into navigation. The first invoke builds an InspectionViewModel from
 * AppContainer repositories and use cases, a new PDF renderer, and two directories in the app's
 * internal storage. The screen then renders inside the inspection page guide. Its demo switch
 * reloads the RTK session and then recreates the hosting activity.
 */
package com.galvevan.app.ui

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.galvevan.app.ui.guide.asTargeter
import com.galvevan.feature.inspection.InspectionScreen
import com.galvevan.feature.inspection.InspectionViewModel
import com.galvevan.feature.inspection.report.InspectionReportPdfRenderer
import com.svenjacobs.reveal.RevealCanvasState
import java.io.File

/**
 * context is used only by the demo switch. If it is not an Activity, the safe cast yields null and
 * only the session reload happens.
 */
internal class InspectionRoute(
    private val container: AppContainer,
    private val revealCanvasState: RevealCanvasState,
    private val onBack: () -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Directories are taken from the application context, so both paths point into the app's
        // private files area.
        val appContext = LocalContext.current.applicationContext
        // The factory runs only when no InspectionViewModel is cached for the current owner, so
        // the renderer and directories are created once per model.
        val model: InspectionViewModel = viewModel(
            factory = viewModelFactory {
                initializer {
                    // Ledger exports go directly into filesDir, while reports go into its
                    // "reports" subfolder. connectRtkSession receives the container's
                    // rtkSessionEngine.
                    InspectionViewModel(
                        inspectionRepository = container.inspectionRepository,
                        pipelineRepository = container.pipelineRepository,
                        attachmentRepository = container.attachmentRepository,
                        addDefectUseCase = container.addDefectUseCase,
                        exportInspectionUseCase = container.exportInspectionUseCase,
                        buildInspectionReportUseCase = container.buildInspectionReportUseCase,
                        pdfRenderer = InspectionReportPdfRenderer(),
                        ledgerExportDirectory = appContext.filesDir,
                        reportDirectory = File(appContext.filesDir, "reports"),
                        connectRtkSession = container.rtkSessionEngine,
                    )
                }
            },
        )
        // In the demo switch, reloadRtkSession runs before recreate, so the session is already
        // reloaded when the activity is rebuilt.
        PageGuideHost(GuidePage.Inspection, container.guideController, revealCanvasState) { guide ->
            InspectionScreen(
                viewModel = model,
                onBack = onBack,
                guide = guide.asTargeter(),
                // reload the RTK session, then recreate the hosting activity.
                onSwitchToDemo = {
                    container.reloadRtkSession()
                    (context as? Activity)?.recreate()
                },
            )
        }
    }
}
