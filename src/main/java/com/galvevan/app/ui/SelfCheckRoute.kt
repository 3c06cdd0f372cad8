/*
 * Builds the self-check destination by creating a SelfCheckViewModel whose Android probes read the
 * application context, the hosting Activity and the RTK session engine's state, then shows the
 * page inside the guide host for GuidePage.SelfCheck. The container supplies both the engine state
 * and the guide controller.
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
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.svenjacobs.reveal.RevealCanvasState

internal class SelfCheckRoute(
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

        // The initializer runs only when the current ViewModelStoreOwner has no SelfCheckViewModel
        // yet, so later recompositions reuse the probes built from the first context.
        val viewModel: SelfCheckViewModel = viewModel(
            factory = viewModelFactory {
                initializer {
                    // `as? Activity` yields null when LocalContext is not itself an Activity, so
                    // the probes may get no activity.
                    SelfCheckViewModel(
                        AndroidSelfCheckProbes(
                            context = context.applicationContext,
                            activity = context as? Activity,
                            rtkState = container.rtkSessionEngine.state,
                        ),
                    )
                }
            },
        )

        PageGuideHost(
            page = GuidePage.SelfCheck,
            controller = container.guideController,
            revealCanvasState = revealCanvasState,
        ) {
            SelfCheckPageContent(
                viewModel = viewModel,
                onBack = onBack,
                guide = it,
            )
        }
    }
}
