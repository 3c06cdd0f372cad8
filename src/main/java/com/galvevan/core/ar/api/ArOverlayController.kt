/*
 * setOverlay replaces overlay items and labels together, and the screen positions of the labels
 * are observed through projectedLabels as current state.
 */
package com.galvevan.core.ar.api

import kotlinx.coroutines.flow.StateFlow

interface ArOverlayController {
    fun setOverlay(items: List<OverlayItem>, labels: List<OverlayLabel>)
    fun clearOverlay()
    val projectedLabels: StateFlow<List<ProjectedLabel>>
}
