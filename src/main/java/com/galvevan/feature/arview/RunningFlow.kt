/*
 * Views a session-state flow as a flow of its running flag by collecting the source through a
 * RunningStateCollector that wraps the caller's collector.
 */
package com.galvevan.feature.arview

import com.galvevan.core.device.SessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RunningFlow(
	private val source: Flow<SessionState>,
) : Flow<Boolean> {

	override suspend fun collect(collector: FlowCollector<Boolean>) {
		source.collect(RunningStateCollector(collector))
	}
}
