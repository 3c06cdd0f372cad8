/*
 * Applies tracking text to the UI state: the text is shown once the session has started, and
 * before that it is replaced by a waiting placeholder, except in the NEED_INSTALL and UNSUPPORTED
 * stages, which keep their current text.
 */
package com.galvevan.feature.arview

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class TrackingStatusCollector(
	private val viewModel: ArViewModel,
) : FlowCollector<String> {
	override suspend fun emit(value: String) {
		viewModel._ui.update {
			if (it.sessionStarted) {
				it.copy(trackingText = value)
			} else if (it.stage != ArViewModel.Stage.NEED_INSTALL && it.stage != ArViewModel.Stage.UNSUPPORTED) {
				it.copy(trackingText = "等待会话启动")
			} else {
				it
			}
		}
	}
}
