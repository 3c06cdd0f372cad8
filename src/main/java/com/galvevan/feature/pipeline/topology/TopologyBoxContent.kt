/*
 * Lays out the topology screen as a scrolling info panel above a map that fills the remaining
 * height. Every child reads the same UiState snapshot. User actions go back to TopologyViewModel
 * through method references, while the trench flag and the basemap choice are written into
 * MutableState owned by the caller. When guideTarget is present, it adds a modifier to three
 * regions, keyed by a string. When it is null, a plain Modifier stands in.
 */
package com.galvevan.feature.pipeline.topology

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.core.map.BasemapController
import com.galvevan.core.map.BasemapSelectionMemory
import com.galvevan.core.map.BasemapSelectorOverlay
import com.galvevan.core.map.BasemapSource
import kotlin.ranges.coerceAtLeast

/**
 * Declared on BoxWithConstraintsScope so the incoming maxHeight can size the panel.
 */
@Composable
@Suppress("LongParameterList")
internal fun BoxWithConstraintsScope.TopologyBoxContent(
    guideTarget: ((String) -> Modifier)?,
    state: State<TopologyViewModel.UiState>,
    onStartCorrection: (String) -> Unit,
    showTrench: MutableState<Boolean>,
    viewModel: TopologyViewModel,
    basemapController: BasemapController,
    tapTolerancePx: Float,
    basemap: MutableState<BasemapSource>,
) {
    // Caps the panel at the box height minus 160 dp, but never below 96 dp. For example, a
    // maxHeight of 600 dp gives 440 dp, while 200 dp would give 40 dp and is raised to 96 dp, so
    // the panel never collapses.
    val listMaxHeight = (maxHeight - 160.dp).coerceAtLeast(96.dp)
    Column(modifier = Modifier.fillMaxSize()) {
        // Scrolling keeps content beyond the cap reachable instead of pushing the map off screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = listMaxHeight)
                .verticalScroll(rememberScrollState()),
        ) {
            StatsBar(state.value)
            // Each summary shows only when its selection is non-null, and nothing here makes them
            // exclusive, so several can appear together. Correction is started with the pipeline
            // segment name, or with segmentId when that name is null.
            state.value.selection?.let { selection ->
                SelectionSummary(
                    info = selection,
                    onFocus = {
                        onStartCorrection(selection.pipelineSegmentName ?: selection.segmentId)
                    },
                    onClear = { showTrench.value = true },
                )
            }
            // Shows nothing if selectedNodeId matches no entry in nodes.
            state.value.selectedNodeId?.let { selectedNodeId ->
                state.value.nodes.firstOrNull { it.id == selectedNodeId }?.let { NodeSummary(it) }
            }
            state.value.unownedSelection?.let { selection ->
                UnownedSummary(selection, onClick = { showTrench.value = true })
            }
            state.value.roomSelection?.let { selection ->
                RoomSummary(selection, onClick = { showTrench.value = true })
            }
            // This wrapper and the map box read guideTarget the same way, with a null function
            // leaving the modifier chain unchanged.
            Box(modifier = Modifier.then(guideTarget?.invoke("top_route") ?: Modifier)) {
                CircuitFilterBar(
                    circuits = state.value.options,
                    selectedCircuits = state.value.visibleCircuits,
                    onToggle = viewModel::toggleCircuit,
                    onAll = viewModel::selectAllCircuits,
                    onNone = viewModel::clearCircuits,
                )
            }
        }
        // Map goes below the scrolling section.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .then(guideTarget?.invoke("top_pick") ?: Modifier)
                .background(CANVAS_BACKGROUND),
        ) {
            // Taps, drags, hover and zoom from the canvas go directly to the view model. The
            // canvas redraws from whatever UiState the view model publishes next.
            TopologyCanvas(
                state = state.value,
                basemap = basemap.value,
                basemapController = basemapController,
                tapTolerancePx = tapTolerancePx,
                onSelect = viewModel::select,
                onPan = viewModel::onPan,
                onZoom = viewModel::onZoom,
                onViewport = viewModel::onViewportChanged,
            )
            // Because all() is true on an empty list, the notice also appears when both segment
            // lists are empty, not only when the remaining unowned segments are outliers.
            if (state.value.segments.isEmpty() && state.value.unownedSegments.all { it.outlier }) {
                Text(
                    text = "当前筛选无可靠段",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                )
            }
            // Declared after the canvas and the notice, so it draws on top at the top-right
            // corner. A selection updates the shared basemap state and is also stored through
            // BasemapSelectionMemory. Refresh calls the controller's request.
            BasemapSelectorOverlay(
                selected = basemap.value,
                onSelect = {
                    basemap.value = it
                    BasemapSelectionMemory.remember(it)
                },
                memoryKey = BASEMAP_OVERLAY_KEY,
                state = basemapController.state,
                onRetry = basemapController::retry,
                modifier = Modifier
                    .then(guideTarget?.invoke("top_basemap") ?: Modifier)
                    .align(Alignment.TopEnd)
                    .padding(12.dp),
            )
        }
    }
}
