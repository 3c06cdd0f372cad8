/*
 * Hands every emitted session state to the view model's onSession handler, one call per emission.
 */
package com.galvevan.feature.arview

import com.galvevan.core.device.SessionState
import kotlinx.coroutines.flow.FlowCollector

class SessionStateCollector(
	private val viewModel: ArViewModel,
) : FlowCollector<SessionState> {
	override suspend fun emit(value: SessionState) {
		viewModel.onSession(value)
	}
}
