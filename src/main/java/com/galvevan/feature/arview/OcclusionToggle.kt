/*
 * Applies a request to turn occlusion on or off in the AR runtime, switching depth to AUTOMATIC
 * first when needed, and reports a failure when enabling does not take effect.
 */
package com.galvevan.feature.arview

import com.galvevan.core.ar.api.DepthMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class OcclusionToggle(
	private val enabled: Boolean,
	private val viewModel: ArViewModel,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Occlusion needs depth data, so switch depth on first if it is off
		if (enabled && viewModel.arRuntime.mode.value != DepthMode.AUTOMATIC) {
			viewModel.arRuntime.setDepthMode(DepthMode.AUTOMATIC)
		}
		viewModel.arRuntime.setOcclusionEnabled(enabled)
		// This is checked after the set call, and a null state value counts as not enabled.
		if (enabled && viewModel.arRuntime.occlusionEnabled.value != true) {
			viewModel._ui.update {
				it.copy(
					opMessage = "遮挡开启失败：深度不可用",
				)
			}
		}
	}
}
