/*
 * Builds the TopologyViewModel that the home and search routes share the shape of: the ledger,
 * inspection, pipeline and area repositories of the AppContainer, the full-data import use case and
 * a reader of the bundled full exchange asset. The model is cached by the current
 * ViewModelStoreOwner (the back-stack entry), so the factory runs once per destination.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvevan.app.AppContainer
import com.galvevan.feature.pipeline.topology.TopologyViewModel

@Composable
internal fun rememberTopologyViewModel(container: AppContainer): TopologyViewModel {
    val context = LocalContext.current.applicationContext
    // viewModel returns the model cached for the current ViewModelStoreOwner, so the factory
    // runs only on first creation and later recompositions reuse the same instance.
    return viewModel(
        factory = viewModelFactory {
            initializer {
                // fullAssetReader is a lambda, so the bundled asset is read only when the
                // model calls it. It captures the application context rather than the
                // composition's context.
                TopologyViewModel(
                    ledgerRepository = container.ledgerRepository,
                    importFullUseCase = container.importFullExchangeUseCase,
                    fullAssetReader = {
                        context.assets.open("exchange/pipeline-full-v2.json")
                            .bufferedReader().use { it.readText() }
                    },
                    ledgerInspectionRepository = container.ledgerInspectionRepository,
                    pipelineRepository = container.pipelineRepository,
                    areaRepository = container.areaRepository,
                )
            }
        },
    )
}
