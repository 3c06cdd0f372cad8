/*
 * Builds the RTK configuration destination by backing RtkConfigScreen with a view model over the
 * container's channel store and hosting it in the guide for GuidePage.RtkConfig. Screen events go
 * back to the container to pause or reload the RTK session, and to the Activity to request
 * Bluetooth permissions.
 */
package com.galvevan.app.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import com.galvevan.app.AppContainer
import com.galvevan.app.RtkBluetoothPermissions
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.svenjacobs.reveal.RevealCanvasState

internal class RtkConfigRoute(
    private val container: AppContainer,
    private val revealCanvasState: RevealCanvasState,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val context = LocalContext.current
        // The factory runs only on first creation in the current ViewModelStoreOwner, and later
        // calls return the stored instance.
        val viewModel: RtkConfigViewModel = viewModel(
            factory = viewModelFactory {
                initializer {
                    RtkConfigViewModel(container.rtkChannelStore)
                }
            },
        )

        // The guide scope that the host supplies is handed to the screen so it can attach its own
        // guide targets.
        PageGuideHost(
            page = GuidePage.RtkConfig,
            controller = container.guideController,
            revealCanvasState = revealCanvasState,
        ) { guide ->
            RtkConfigScreen(
                viewModel = viewModel,
                onBack = onBack,
                onRequestBluetoothPermission = {
                    if (context is Activity) {
                        // This runs only when LocalContext is an Activity, and otherwise a
                        // permission request from the screen does nothing.
                        RtkBluetoothPermissions.requestIfMissing(context)
                    }
                },
                guide = guide,
                onPauseSession = container::pauseRtkSession,
                onReloadSession = container::reloadRtkSession,
            )
        }
    }
}
