/*
 * Adapts a session-state collector onto a boolean one, passing only each state's running flag to
 * the wrapped downstream collector.
 */
package com.galvevan.feature.arview

import com.galvevan.core.device.SessionState
import kotlinx.coroutines.flow.FlowCollector

class RunningStateCollector(
	private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SessionState> {

	override suspend fun emit(value: SessionState) {
		downstream.emit(value.running)
	}
}
