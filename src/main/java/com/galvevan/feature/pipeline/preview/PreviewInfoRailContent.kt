/*
 * Composable callback object that shows the preview info rail for the current pick. It reads the
 * UI state and pipe width flag at composition, sends focus, pin and clear actions to the view
 * model, and passes through the caller's correction and hierarchy actions.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.galvevan.core.domain.preview.PickHit
import com.galvevan.core.domain.preview.PreviewEditSnapshot

private class PreviewInfoRailContent(
    private val hit: PickHit?,
    private val viewModel: PreviewViewModel,
    private val correctionAction: () -> Unit,
    private val correctionLabel: String,
    private val hierarchyAction: () -> Unit,
    private val pipeWidthBoosted: State<Boolean>,
    private val state: State<PreviewViewModel.UiState>,
    private val editSnapshot: PreviewEditSnapshot,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Focus does nothing when hit is null, and a missing selected meta value becomes an empty
        // string.
        PreviewInfoRail(
            boosted = pipeWidthBoosted.value,
            selected = hit != null,
            meta = state.value.selectedMeta.orEmpty(),
            pinned = state.value.pinned,
            positionNote = state.value.positionNote,
            onFocus = { hit?.let { h -> viewModel.focus(h.itemId) } },
            onTogglePin = viewModel::togglePin,
            onClear = viewModel::clearSelection,
            // Correction is not offered while an edit session is active.
            onStartCorrection = correctionAction.takeIf { !editSnapshot.active },
            correctionLabel = correctionLabel,
            onOpenHierarchy = hierarchyAction,
        )
    }
}
