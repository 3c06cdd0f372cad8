/*
 * Persists a marker anchor for the current area through the AR runtime, packaged as a suspend
 * block that is run with a coroutine scope.
 */
package com.galvevan.feature.arview

import com.galvevan.core.ar.api.AnchorKind
import com.galvevan.core.ar.api.AnchorRecord
import com.galvevan.core.common.Outcome
import com.galvevan.core.common.math.Pose
import com.galvevan.core.domain.entity.Area
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class MarkerAnchorCreation(
	private val currentArea: Area,
	private val markerName: String,
	private val markerPose: Pose,
	private val alignmentId: String,
	private val viewModel: ArViewModel,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Each invocation makes a fresh random id and timestamp, so invoking twice stores two
		// separate records for the same marker pose.
		val record = AnchorRecord(
			id = UUID.randomUUID().toString(),
			areaId = currentArea.id,
			kind = AnchorKind.MARKER,
			markerName = markerName,
			pose = markerPose,
			alignmentId = alignmentId,
			createdAt = System.currentTimeMillis(),
		)
		val result = viewModel.arRuntime.persist(record)
		// Only failure is reported, with the reason code placed in opMessage; success leaves the
		// UI state unchanged.
		if (result is Outcome.Failure) {
			viewModel._ui.update { it.copy(opMessage = "锚点记录暂存失败（${result.reason.code}）：已入队，会话结束前自动重试") }
		}
	}
}
