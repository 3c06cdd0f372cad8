/*
 * Draws the preview's bottom selection overlay as a composable lambda object with a BoxScope
 * receiver. It reads the selected meta text, pin state, position note and boosted pipe width flag
 * from State values during composition, so a change to any of them recomposes it. Focus, pin and
 * clear go back to the view model, while the correction and hierarchy actions come from the
 * caller. The overlay's measured height goes into a shared MutableState that other layout can
 * read.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import com.galvevan.core.domain.preview.PickHit
import com.galvevan.core.domain.preview.PreviewEditSnapshot

private class PreviewResponsiveLayoutOverlay(
    private val editSnapshot: PreviewEditSnapshot,
    private val tier: PreviewLayoutTier,
    private val hit: PickHit?,
    private val viewModel: PreviewViewModel,
    private val correctionAction: () -> Unit,
    private val correctionLabel: String,
    private val hierarchyAction: () -> Unit,
    private val pipeWidthBoosted: State<Boolean>,
    private val state: State<PreviewViewModel.UiState>,
    private val bottomOverlayHeightPx: MutableState<Int>,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // Names the receiver so the modifier chain below can call align, which only exists inside
        // BoxScope.
        val boxScope = scope
        // The bottom overlay is hidden while an edit session is active.
        if (!editSnapshot.active) {
            // Medium tier gets the medium inset on the sides and bottom, and any other tier gets
            // the compact inset there; the top always uses the compact inset.
            val inset =
                if (tier == PreviewLayoutTier.Medium) {
                    PreviewLayoutSpec.mediumInset
                } else {
                    PreviewLayoutSpec.compactInset
                }
            // Focus does nothing when hit is null. Because onSizeChanged comes before padding, the
            // reported height includes the insets, and while the overlay is hidden
            // bottomOverlayHeightPx keeps the last height written.
            PreviewBottomOverlay(
                pipeWidthBoosted = pipeWidthBoosted.value,
                hasHit = hit != null,
                metaText = state.value.selectedMeta.orEmpty(),
                pinned = state.value.pinned,
                positionNote = state.value.positionNote,
                onFocus = { hit?.let { h -> viewModel.focus(h.itemId) } },
                onPin = viewModel::togglePin,
                onClear = viewModel::clearSelection,
                onCorrectPosition = correctionAction,
                correctionLabel = correctionLabel,
                onViewHierarchy = hierarchyAction,
                modifier =
                    with(boxScope) { Modifier.align(Alignment.BottomCenter) }
                        .fillMaxWidth()
                        .onSizeChanged { bottomOverlayHeightPx.value = it.height }
                        .padding(
                            start = inset,
                            top = PreviewLayoutSpec.compactInset,
                            end = inset,
                            bottom = inset,
                        ),
            )
        }
    }
}
