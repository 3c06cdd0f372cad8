/*
 * Keeps the most recent camera pose in the view model's lastCameraPose, overwriting it on every
 * emission.
 */
package com.galvevan.feature.arview

import com.galvevan.core.common.math.Pose
import kotlinx.coroutines.flow.FlowCollector

class CameraPoseCollector(
	private val viewModel: ArViewModel,
) : FlowCollector<Pose> {
	override suspend fun emit(value: Pose) {
		viewModel.lastCameraPose = value
	}
}
