/*
 * Wraps the view model's trackingText as a suspend function value that maps a tracking state and a
 * failure reason to display text.
 */
package com.galvevan.feature.arview

import com.galvevan.core.ar.api.TrackingFailureReason
import com.galvevan.core.ar.api.TrackingState

class TrackingTextFunction(
	private val viewModel: ArViewModel,
) : suspend (TrackingState, TrackingFailureReason) -> String {
	override suspend fun invoke(state: TrackingState, reason: TrackingFailureReason): String =
		viewModel.trackingText(state, reason)
}
