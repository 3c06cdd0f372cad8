/*
 * Hosts the settings destination under the Settings guide page, passing navigation and
 * guide-controller actions to SettingsScreen as callbacks, while the auto-guide switch follows the
 * controller's autoEnabled flow.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.svenjacobs.reveal.RevealCanvasState

/**
 * The Settings route: reads the guide controller's auto-guide flow, then shows [SettingsScreen]
 * nested under [PageGuideHost].
 */
@Composable
internal fun SettingsRoute(
    container: AppContainer,
    revealCanvasState: RevealCanvasState,
    onBack: () -> Unit,
    navController: NavHostController,
) {
    // Collected at route level and read inside the guide content, so a change made through
    // setAutoEnabled comes back as the switch's new value.
    val collected = container.guideController.autoEnabled.collectAsState()
    // Each callback below is remembered on what it captures, so SettingsScreen receives the same
    // lambda instances between recompositions.
    PageGuideHost(
        page = GuidePage.Settings,
        controller = container.guideController,
        revealCanvasState = revealCanvasState,
    ) { guide ->
        SettingsScreen(
            onBack = onBack,
            onOpenSelfCheck = remember(navController) { { navController.navigate("selfcheck") } },
            onOpenRtkConfig = remember(navController) { { navController.navigate("rtkconfig") } },
            onOpenReleaseNotes = remember(navController) { { navController.navigate("releasenotes") } },
            guideAutoEnabled = collected.value,
            onGuideAutoEnabledChange = remember<(Boolean) -> Unit>(container) { { container.guideController.setAutoEnabled(it) } },
            onGuidePlay = remember(container, onBack) {
                {
                    // The play request goes to the container-owned controller, which outlives this
                    // route, before onBack leaves settings.
                    container.guideController.requestPlay()
                    onBack()
                }
            },
            onGuideReset = remember(container) { { container.guideController.reset() } },
            guide = guide,
        )
    }
}
