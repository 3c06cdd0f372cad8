/*
 * Lays out the pipeline preview screen from one bundle of state holders, callbacks and GL objects.
 * The invoke extension runs inside a BoxWithConstraints scope and picks a layout tier from the
 * available size. It then shows one of three states: a spinner while loading, an empty state with
 * retry when there are no scene items, or the responsive layout with main, overlay and panel
 * slots. The correction and hierarchy actions exist only when the current selection resolves to a
 * tube item; otherwise they are null. Those actions, and the UI state read once per composition,
 * are shared by all three slots.
 */
package com.galvevan.feature.pipeline.preview

import android.opengl.GLSurfaceView
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.galvevan.core.domain.preview.CrossSection
import com.galvevan.core.domain.preview.DepthProfile
import com.galvevan.core.domain.preview.PreviewEditSession
import com.galvevan.core.domain.preview.PreviewEditSnapshot
import com.galvevan.core.domain.preview.SectionPipe
import com.galvevan.core.domain.preview.TapGate
import com.galvevan.core.domain.preview.TrenchDemoPattern
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.gl.PreviewGlRenderer

/**
 * Carries no logic of its own; MutableState fields are holders that child composables can write,
 * while State fields are only read.
 */
internal class PreviewBoxContent(
    val bottomOverlayInset: Dp,
    val viewModel: PreviewViewModel,
    val inlineEditSession: PreviewEditSession?,
    val state: State<PreviewViewModel.UiState>,
    val onStartCorrection: (String) -> Unit,
    val showHierarchy: MutableState<Boolean>,
    val guideTarget: (String) -> Modifier,
    val renderer: PreviewGlRenderer,
    val editSnapshot: PreviewEditSnapshot,
    val viewportState: State<IntSize>,
    val tapGate: TapGate,
    val hostView: View,
    val profileLineKey: String,
    val crossSection: CrossSection,
    val depthProfile: DepthProfile,
    val debuggable: Boolean,
    val density: Density,
    val viewportSize: MutableState<IntSize>,
    val glView: MutableState<GLSurfaceView?>,
    val showLayers: MutableState<Boolean>,
    val showProfile: MutableState<Boolean>,
    val trenchCount: MutableState<Int>,
    val trenchSpacing: MutableState<Double>,
    val trenchNo: MutableState<String>,
    val trenchPipes: MutableState<List<SectionPipe>>,
    val sceneItems: List<SceneItem>,
    val trenchPattern: MutableState<TrenchDemoPattern>,
    val bottomOverlayHeightPx: MutableState<Int>,
    val pipeWidthBoosted: State<Boolean>,
)

@Composable
internal operator fun PreviewBoxContent.invoke(scope: BoxWithConstraintsScope) {
    /**
     * Dp values are truncated to whole dp before tier resolution, so 411.7dp becomes 411.
     */
    val layoutTier = PreviewLayout.resolve(scope.maxWidth.value.toInt(), scope.maxHeight.value.toInt())
    /**
     * For example, a 700dp-tall box gives a 604dp cap, while a 200dp box would give 104dp and is
     * raised to the 160dp floor.
     */
    val detailDrawerHeightCapDp = (scope.maxHeight - 96.dp).coerceAtLeast(160.dp)
    /**
     * Only the Expanded tier drops the inset to zero; every other tier keeps bottomOverlayInset.
     */
    val compactOverlayBottomInset = if (layoutTier == PreviewLayoutTier.Expanded) 0.dp else bottomOverlayInset
    /**
     * Reading through the delegate during composition subscribes this function to recomposition on
     * every UI state change.
     */
    val ui by state
    val inlineEdit = inlineEditSession
    val scene = ui.scene
    when {
        // Loading is checked first, so the spinner replaces everything even when a scene is
        // already present.
        ui.loading -> { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        // A null scene and a scene with zero items both end up in the same empty state.
        scene == null || scene.items.isEmpty() -> {
            // Keyed on viewModel, so the same retry object is reused across recompositions until
            // the view model changes.
            val emptyStateRetry = remember(viewModel) { EmptyStateRetry(viewModel) }
            EmptyState(retry = emptyStateRetry)
        }
        else -> {
            val selected = ui.selected
            // The selected hit is matched to a render item by itemId; when no item matches,
            // selectedItem stays null and no tube actions are built.
            val selectedItem = selected?.let { hit -> ui.renderItems.firstOrNull { it.id == hit.itemId } }
            // Only tube items carry a tube number that can be corrected
            val selectedTubeNo = if (selectedItem?.kind == SceneKind.TUBE) selected?.itemId?.removePrefix("tube:") else null
            // For example, itemId "tube:A12" yields tubeNo "A12". An id without the prefix is
            // passed on unchanged. The lambda is re-remembered when the session, tube number or
            // callback changes, and it starts the inline session when one exists; otherwise it
            // defers to onStartCorrection.
            val startDeviationAction = selectedTubeNo?.let { tubeNo -> remember<() -> Unit>(inlineEdit, tubeNo, onStartCorrection) { { if (inlineEdit != null) { inlineEdit.start(tubeNo) } else onStartCorrection(tubeNo) } } }
            // The label follows the same null check on inlineEdit as the action, so the text
            // always matches the path the action takes.
            val deviationActionLabel = if (inlineEdit != null) "原地纠偏" else "发起纠偏"
            // Remembered without keys, so one lambda persists while a tube stays selected; it is
            // null whenever selectedTubeNo is null.
            val showHierarchyAction = selectedTubeNo?.let { remember<() -> Unit> { { showHierarchy.value = true } } }
            // Main receives the current bottomOverlayHeightPx value, while the overlay receives
            // the holder itself; reading .value inside the main slot makes that slot recompose
            // when the holder changes.
            PreviewResponsiveLayout(
                tier = layoutTier,
                modifier = Modifier.fillMaxSize(),
                main = { 
        PreviewMainContent(
          renderer = renderer,
          viewModel = viewModel,
          editSnapshot = editSnapshot,
          inlineEditSession = inlineEditSession,
          viewportState = viewportState,
          tapGate = tapGate,
          hostView = hostView,
          detailDrawerHeightCapDp = detailDrawerHeightCapDp,
          compactOverlayBottomInset = compactOverlayBottomInset,
          profileLineKey = profileLineKey,
          crossSection = crossSection,
          depthProfile = depthProfile,
          debuggable = debuggable,
          tier = layoutTier,
          density = density,
          viewportSize = viewportSize,
          glView = glView,
          ui = ui,
          showLayers = showLayers,
          showHierarchy = showHierarchy,
          showProfile = showProfile,
          trenchCount = trenchCount,
          trenchSpacing = trenchSpacing,
          trenchNo = trenchNo,
          trenchPipes = trenchPipes,
          sceneItems = sceneItems,
          trenchPattern = trenchPattern,
          bottomOverlayHeightPx = bottomOverlayHeightPx.value,
          guideTarget = guideTarget,
        )
      }
        ,
                overlay = { 
        PreviewOverlayContent(
          editSnapshot = editSnapshot,
          selected = selected,
          viewModel = viewModel,
          startDeviationAction = startDeviationAction,
          deviationActionLabel = deviationActionLabel,
          showHierarchyAction = showHierarchyAction,
          pipeWidthBoosted = pipeWidthBoosted.value,
          ui = ui,
          bottomOverlayHeightPx = bottomOverlayHeightPx,
          layoutTier = layoutTier,
        )
      }
        ,
                panel = { 
        RightPanelContent(
          selected = selected,
          viewModel = viewModel,
          startDeviationAction = startDeviationAction,
          deviationActionLabel = deviationActionLabel,
          showHierarchyAction = showHierarchyAction,
          pipeWidthBoosted = pipeWidthBoosted.value,
          ui = ui,
          editSnapshot = editSnapshot,
        )
      }
            )
        }
    }
}
