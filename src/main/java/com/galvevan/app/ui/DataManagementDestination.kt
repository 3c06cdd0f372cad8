/*
 * Builds the data-management navigation destination by creating a DataManagementViewModel wired to
 * services from the AppContainer and showing DataManagementScreen inside the guide host for the
 * Data page. The ViewModel gets plain lambdas and function references for export, sync, retry
 * draining and NTRIP config, so the screen code never touches the container. Manual sync reads the
 * current NTRIP config from the RTK channel store on every call.
 */
package com.galvevan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.galvevan.app.ui.guide.asTargeter
import com.galvevan.core.common.Outcome
import com.galvevan.feature.inspection.DataManagementScreen
import com.galvevan.feature.inspection.DataManagementViewModel
import com.svenjacobs.reveal.RevealCanvasState
import java.io.File

internal class DataManagementDestination(
    private val container: AppContainer,
    private val revealCanvasState: RevealCanvasState,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val managementContext = LocalContext.current
        // The factory takes the application context so the file directories it builds do not
        // depend on the screen-level context.
        val appContext = managementContext.applicationContext
        // The factory lambda runs only when the store has no ViewModel of this type yet, so these
        // dependencies are captured once.
        val model: DataManagementViewModel = viewModel {
            DataManagementViewModel(
                inspectionRepository = container.inspectionRepository,
                attachmentRepository = container.attachmentRepository,
                exportInspection = container.exportInspectionUseCase::export,
                syncSettingsStore = container.syncSettingsStore,
                exportsDir = File(appContext.filesDir, "exports"),
                reportsDir = File(appContext.filesDir, "reports"),
                oneClickSync = { config, onPhase ->
                    // An empty NTRIP config is sent as no config at all.
                    val ntrip = container.rtkChannelStore.loadNtripConfigDto()
                        .takeUnless { it.isEmpty() }
                    // Only a manual sync that succeeded is recorded with the startup sync.
                    container.syncNowUseCase.syncNow(config, ntrip, onPhase)
                        .also { if (it is Outcome.Ok && it.value.succeeded) container.startupBackendSync.recordManualSyncSuccess() }
                },
                pendingSyncCountProvider = container.syncNowUseCase::pendingSyncCount,
                drainRetries = { container.syncNowUseCase.drainDueRetries(it) },
                ntripConfigProvider = { container.rtkChannelStore.loadNtripConfigDto() },
                ntripConfigApplier = { container.rtkChannelStore.applyNtripConfigDto(it) },
            )
        }
        // The guide targeter lets the screen mark the elements that the Data page guide reveals.
        PageGuideHost(page = GuidePage.Data, controller = container.guideController, revealCanvasState = revealCanvasState) { guide ->
            DataManagementScreen(viewModel = model, onBack = onBack, guideTargeter = guide.asTargeter())
        }
    }
}
