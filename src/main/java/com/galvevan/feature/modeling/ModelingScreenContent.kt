/*
 * Lays out the modeling screen inside a BoxWithConstraints as a row of three parts: a column with
 * a toolbar above an editing area, a 1 dp divider, and a fixed-width modeling panel. The class
 * keeps the view model, the callbacks and the mutable state its caller hands in, and reads the
 * current UiState through a delegated State. The editing area picks one view from whether a draft
 * exists and from viewMode. It then layers an add-vertex or branch prompt and a basemap selector
 * on top, both only in plan view. User actions go back to the view model as method references,
 * while the basemap choice is written to the shared MutableState and also passed to
 * BasemapSelectionMemory.
 */
package com.galvevan.feature.modeling

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galvevan.core.map.BasemapController
import com.galvevan.core.map.BasemapSelectionMemory
import com.galvevan.core.map.BasemapSelectorOverlay
import com.galvevan.core.map.BasemapSource
import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.core.domain.geo.PlanPoint
import kotlin.math.roundToLong

/**
 * Content of the modeling screen's `BoxWithConstraints`: the editing area
 * (toolbar above the canvas / 3D / AR view) beside the modeling panel.
 */
internal class ModelingScreenContent(
    private val viewModel: ModelingViewModel,
    private val guideTarget: ((String) -> Modifier)?,
    private val onPipeRenderModeChange: (PipeRenderMode) -> Unit,
    stateDelegate: State<ModelingViewModel.UiState>,
    private val pipeRenderMode: MutableState<PipeRenderMode>,
    private val basemapController: BasemapController,
    private val basemap: MutableState<BasemapSource>,
) {

/**
 * Every access goes through the State passed in, so it always yields the latest UiState, and
 * reading it during composition subscribes that scope to changes.
 */
private val state by stateDelegate

/**
 * This is a member extension, so a call needs both this instance and a BoxWithConstraintsScope in
 * scope. maxWidth comes from that scope.
 */
@androidx.compose.runtime.Composable
internal operator fun androidx.compose.foundation.layout.BoxWithConstraintsScope.invoke() {
    // The panel takes at most 380 dp and never more than half the available width.
    val panelWidth: Dp = minOf(380.dp, maxWidth * 0.5f)
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives this column whatever width is left after the 1 dp divider and the
        // fixed-width panel.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            // guideTarget is optional, and when it is null an empty Modifier is used so the chain
            // stays unchanged. onGloballyPositioned logs the toolbar's root position and size each
            // time it is placed.
            Box(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface)
                    .then(guideTarget?.invoke("mod_rtk") ?: Modifier)
                    .onGloballyPositioned { c ->
                        Log.i("MODELING_LAYOUT", "toolbar pos=${c.positionInRoot()} size=${c.size}")
                    },
            ) {
                // Interaction is enabled only while a draft exists, so the toolbar reflects the
                // segment chooser state.
                ViewToolbar(
                    model = viewModel,
                    interactionEnabled = state.draft != null,
                    pipeRenderMode = pipeRenderMode.value,
                    onPipeRenderModeChange = onPipeRenderModeChange,
                )
            }
            // weight(1f) makes the editing area fill the height under the toolbar. Children of
            // this Box stack, so the prompt and selector added after the when are drawn over the
            // chosen view.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(guideTarget?.invoke("mod_edit") ?: Modifier)
                    .onGloballyPositioned { c ->
                        Log.i("MODELING_LAYOUT", "canvas pos=${c.positionInRoot()} size=${c.size}")
                    },
            ) {
                // Copying the draft into a local allows a smart cast. The delegated property
                // cannot be smart-cast, and ModelingCanvas needs the non-null draft.
                val draft = state.draft
                // The branches are checked in order. With no draft, the segment chooser is shown
                // whatever viewMode is. AR and SCENE are matched explicitly, and every other mode
                // falls to the 2D canvas.
                when {
                    draft == null -> SegmentChooser(viewModel)
                    state.viewMode == ModelingViewMode.AR -> ModelingArView(viewModel, Modifier.fillMaxSize())
                    state.viewMode == ModelingViewMode.SCENE -> {
                        // Interactive 3D scene view.
                        ModelingSceneView(
                            items = state.sceneItems,
                            pivotLabel = state.segmentName,
                            bounds = state.sceneBounds,
                            cameraOverride = state.sceneCamera,
                            geoOrigin = state.sceneGeoOrigin,
                            pipeRenderMode = pipeRenderMode.value,
                            onRotate = viewModel::onSceneRotate,
                            onZoom = viewModel::onSceneZoom,
                            onViewport = viewModel::onSceneViewportChanged,
                            onPlanPan = { dx, dy, width, height -> viewModel.onScenePan(dx, dy, width, height) },
                        )
                        // This label sits at the top-start corner over the 3D scene, styled like
                        // the plan-view prompt. The prompt needs PLAN mode, so the two never
                        // overlap.
                        Text(
                            "3D 观看（只读）· 单指旋转 / 双指缩放与平移",
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(12.dp)
                                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(6.dp))
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    else -> {
                        val transform = viewModel.effectiveTransform()
                        ModelingCanvas(
                        draft = draft,
                        segmentName = state.segmentName,
                        junctions = state.junctions,
                        transform = transform,
                        topology = state.topology,
                        origin = state.topologyOriginMm,
                        selectedHandle = state.selectedIndex,
                        mode = state.mode,
                        adding = state.addVertexArmed || state.branch != null,
                        branch = state.branch?.draft,
                        snap = state.branch?.takeIf { it.snapLabel != null }?.draft?.startPoint(),
                        walkTrail = viewModel.walkTrail,
                        basemap = basemap.value,
                        basemapController = basemapController,
                        onViewport = viewModel::onViewportChanged,
                        onSelectHandle = viewModel::selectHandle,
                        onDragHandle = { i, x, y -> viewModel.dragHandleToPlan(i, PlanPoint(x.roundToLong(), y.roundToLong(), 0L)) },
                        onPan = viewModel::onPan,
                        onZoom = viewModel::onZoom,
                        // While a branch is being drawn, taps extend the branch instead. The canvas reports plan
                        // millimetres; the view model takes the tap in screen pixels.
                        onInsertAt = { x, y ->
                            val t = transform ?: return@ModelingCanvas
                            val sx = t.screenX(x).toDouble()
                            val sy = t.screenY(y).toDouble()
                            if (state.branch != null) viewModel.extendBranchAtScreen(sx, sy) else viewModel.insertAtScreen(sx, sy)
                        },
                    )
                    }
                }
                // The canvas already receives addVertexArmed as true while a branch exists, and a
                // snap point only when the branch has a snapLabel. The overlay below uses the same
                // armed-or-branch test.
                val branch = state.branch
                // The prompt appears only in plan view with a draft, and only while adding
                // vertices or drawing a branch. For example, addVertexArmed true in SCENE mode
                // shows nothing here.
                if ((state.addVertexArmed || branch != null) &&
                    draft != null &&
                    state.viewMode == ModelingViewMode.PLAN
                ) {
                    // A branch in progress takes precedence over addTarget. The when is used as a
                    // value, so it must cover every addTarget case, and any new case needs its own
                    // prompt.
                    val prompt = if (branch != null) {
                        "新建分支「${branch.name}」：点按画布落点延展终点，右侧面板可提交/取消"
                    } else when (state.addTarget) {
                        AddTarget.INTERIOR -> "加点模式：点击视图中位置插入顶点"
                        AddTarget.START -> "加点模式：点击视图中位置延展起点"
                        AddTarget.END -> "加点模式：点击视图中位置延展终点"
                    }
                    Text(
                        prompt,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(12.dp)
                            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
                // Basemap selector — shown only in plan view.
                if (state.viewMode == ModelingViewMode.PLAN && draft != null) {
                    // Choosing a basemap writes the shared MutableState, which recomposes the
                    // canvas with the new source, and also records the choice. The selector shows the
                    // controller's state, and its retry goes back to the controller.
                    BasemapSelectorOverlay(
                        selected = basemap.value,
                        onSelect = { basemap.value = it; BasemapSelectionMemory.remember(it) },
                        memoryKey = "modeling",
                        state = basemapController.state,
                        onRetry = basemapController::retry,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 40.dp, end = 12.dp),
                    )
                }
            }
        }
        // This 1 dp outlineVariant strip separates the editing column from the panel.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.outlineVariant),
        )
        // The panel width is computed above as min(380 dp, half of maxWidth). At 600 dp wide it is
        // min(380, 300) = 300 dp, and at 1000 dp wide it is capped at 380 dp, with the rest going
        // to the editing column.
        ModelingPanel(
            viewModel = viewModel,
            modifier = Modifier
                .width(panelWidth)
                .fillMaxHeight(),
        )
    }
}

}
