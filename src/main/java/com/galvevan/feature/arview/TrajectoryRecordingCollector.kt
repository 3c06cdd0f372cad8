/*
 * Turns a boolean flow into trajectory recorder control: each true emission starts the view
 * model's recorder, and each false emission stops it.
 */
package com.galvevan.feature.arview

import kotlinx.coroutines.flow.FlowCollector

class TrajectoryRecordingCollector(
	private val viewModel: ArViewModel,
) : FlowCollector<Boolean> {

	override suspend fun emit(value: Boolean) {
		if (value) viewModel.trajectoryRecorder.start() else viewModel.trajectoryRecorder.stop()
	}
}
