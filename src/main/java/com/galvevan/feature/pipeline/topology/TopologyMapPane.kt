/*
 * Lays out the embedded topology map as a full-size box painted in the paper colour, holding the
 * canvas and an optional basemap picker pinned to its top-right corner. All input is handed to the
 * caller through callbacks.
 */
package com.galvevan.feature.pipeline.topology

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvevan.core.map.BasemapController
import com.galvevan.core.map.BasemapSelectorOverlay
import com.galvevan.core.map.BasemapSource
import com.galvevan.core.ui.theme.BlueprintPalette

/**
 * The pane keeps no state of its own. onBasemapSelected defaults to a no-op, so the picker changes
 * nothing unless the caller supplies it.
 */
@Composable
fun TopologyMapPane(
    state: TopologyViewModel.UiState,
    basemap: BasemapSource,
    basemapController: BasemapController,
    scale: Float,
    onSelect: (Double, Double, Double) -> Unit,
    onPan: (Double, Double) -> Unit,
    onZoom: (Double, Double, Double) -> Unit,
    onViewport: (Int, Int) -> Unit,
    onBasemapSelected: (BasemapSource) -> Unit = {},
    modifier: Modifier = Modifier,
    showBasemapSelector: Boolean = true,
) {
    Box(modifier.fillMaxSize().background(BlueprintPalette.paper), contentAlignment = Alignment.TopStart) {
        // The arguments are positional, so their order must match TopologyCanvas's parameter list.
        TopologyCanvas(
            state,
            basemap,
            basemapController,
            scale,
            onSelect,
            onPan,
            onZoom,
            onViewport,
        )
        if (showBasemapSelector) {
            // This is declared after the canvas, so it is drawn over it. Its status and retry both
            // come from the same controller the canvas receives.
            BasemapSelectorOverlay(
                selected = basemap,
                onSelect = onBasemapSelected,
                memoryKey = "topology-embedded-pane",
                state = basemapController.state,
                onRetry = basemapController::retry,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp),
            )
        }
    }
}
