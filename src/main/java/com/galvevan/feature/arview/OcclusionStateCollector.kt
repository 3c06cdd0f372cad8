/*
 * Records whether occlusion is actually active, and when it drops to false while requested, clears
 * the request and posts a notice.
 */
package com.galvevan.feature.arview

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class OcclusionStateCollector(
	private val viewModel: ArViewModel,
) : FlowCollector<Boolean> {

	override suspend fun emit(value: Boolean) {
		// This is read before the update below, and that update changes only occlusionActive.
		val requested = viewModel._ui.value.occlusionEnabled
		viewModel._ui.update { it.copy(occlusionActive = value) }
		if (requested && !value && viewModel.occlusionRequested) {
			// Clearing the flag makes the notice fire once per request rather than on every false
			// emission.
			viewModel.occlusionRequested = false
			viewModel._ui.update {
				it.copy(
					opMessage = "深度数据不可用，已自动关闭遮挡",
				)
			}
		}
	}
}
