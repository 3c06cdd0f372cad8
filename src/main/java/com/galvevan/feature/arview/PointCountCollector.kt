/*
 * Mirrors the trajectory recorder's point count into the view model's UI state, copying only that
 * field so all other UI fields keep their values.
 */
package com.galvevan.feature.arview

import com.galvevan.core.device.TrajectoryRecorderState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class PointCountCollector(
	private val viewModel: ArViewModel,
) : FlowCollector<TrajectoryRecorderState> {

	override suspend fun emit(value: TrajectoryRecorderState) {
		viewModel._ui.update { it.copy(trajectoryPointCount = value.pointCount) }
	}
}
