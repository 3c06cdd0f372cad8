/*
 * Builds the standards search destination: it gets a StandardsViewModel from the current
 * ViewModelStoreOwner through a hand-built initializer factory, then wraps StandardsScreen in
 * PageGuideHost for the Standards guide page.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvevan.app.AppContainer
import com.galvevan.app.ui.guide.GuidePage
import com.galvevan.app.ui.guide.PageGuideHost
import com.galvevan.app.ui.guide.asTargeter
import com.galvevan.feature.inspection.StandardsScreen
import com.galvevan.feature.inspection.StandardsViewModel
import com.svenjacobs.reveal.RevealCanvasState

/** The standards search route, backed by a `StandardsViewModel` built from the container's search repository. */
@Composable
internal fun StandardsRoute(
    container: AppContainer,
    revealCanvasState: RevealCanvasState,
    onBack: () -> Unit,
) {
    // Remembered per container so the initializer lambda stays the same object across
    // recompositions; it runs only when the store has no StandardsViewModel yet.
    val key: CreationExtras.() -> StandardsViewModel = remember(container) {
        { StandardsViewModel(container.standardSearchRepository) }
    }
    // Fails with IllegalStateException when composed outside any ViewModelStoreOwner.
    val host =
        LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // Owners with default extras pass them to the initializer, and all other owners get empty
    // extras, which this initializer ignores anyway.
    val extras =
        if (host is HasDefaultViewModelProviderFactory) {
            host.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    // A null key means the store's default key for the class, so each owner holds one instance
    // that later compositions reuse.
    val vm =
        viewModel(
            StandardsViewModel::class,
            host,
            null,
            InitializerViewModelFactoryBuilder()
                .apply { addInitializer(StandardsViewModel::class, key) }
                .build(),
            extras,
        )
    PageGuideHost(
        page = GuidePage.Standards,
        controller = container.guideController,
        revealCanvasState = revealCanvasState,
    ) { guide ->
        StandardsScreen(vm, onBack, guide.asTargeter())
    }
}
