/*
 * Polls the pedestrian tracker once a second while the given scope is active, and publishes an
 * inertial status line, or null, to the UI state.
 */
package com.galvevan.feature.arview

import com.galvevan.feature.arview.ins.PedestrianTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

class InsStatusUpdater(
	private val tracker: PedestrianTracker,
	private val viewModel: ArViewModel,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		while (scope.isActive) {
			delay(1_000)
			val est = tracker.estimate()
			// The inertial status is only shown once the estimate is older than 2 s
			val status = if (est == null || est.ageMs <= 2_000) {
				null
			} else {
				"惯性推算 · ${est.steps} 步 · 置信度 ${(est.confidence * 100).toInt()}%"
			}
			viewModel._ui.update { it.copy(insStatus = status) }
		}
	}
}
