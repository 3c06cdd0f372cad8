/*
 * Packages a trajectory export as a suspend block that takes a coroutine scope and returns the
 * export use case's Outcome directly, so the caller handles both success and failure.
 */
package com.galvevan.feature.arview

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.trajectory.Trajectory
import com.galvevan.core.domain.usecase.TrajectoryExportResult
import kotlinx.coroutines.CoroutineScope

class ExportTrajectoryFunction(
	private val viewModel: ArViewModel,
	private val trajectory: Trajectory,
) : suspend (CoroutineScope) -> Outcome<TrajectoryExportResult> {
	override suspend fun invoke(scope: CoroutineScope): Outcome<TrajectoryExportResult> =
		viewModel.exportTrajectoryUseCase.export(trajectory)
}
