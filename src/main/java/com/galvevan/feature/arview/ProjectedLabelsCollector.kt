/*
 * Stores each projected label list in the UI state, then recomputes depth bubbles if layering is
 * on, or clears any bubbles left over if it is off.
 */
package com.galvevan.feature.arview

import com.galvevan.core.ar.api.ProjectedLabel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ProjectedLabelsCollector(
	private val viewModel: ArViewModel,
) : FlowCollector<List<ProjectedLabel>> {
	override suspend fun emit(value: List<ProjectedLabel>) {
		viewModel._ui.update { it.copy(labels = value) }
		if (viewModel._ui.value.layeringEnabled) {
			viewModel.computeDepthBubbles(value)
		} else if (viewModel._ui.value.depthBubbles.isNotEmpty()) {
			viewModel._ui.update { it.copy(depthBubbles = emptyList()) }
		}
	}
}
