/*
 * Turns marker detection events into a hint in the UI state's opMessage, and does so only while no
 * alignment source has been set.
 */
package com.galvevan.feature.arview

import com.galvevan.core.ar.api.MarkerDetectionEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class MarkerDetectionCollector(
    private val viewModel: ArViewModel,
) : FlowCollector<MarkerDetectionEvent> {

    override suspend fun emit(value: MarkerDetectionEvent) {
        viewModel._ui.update { cur ->
            // Hints are only shown while no alignment has been established yet
            if (cur.alignmentSource != ArViewModel.AlignmentSource.NONE) return@update cur
            // A marker counts as applicable when the runtime finds it by name, which produces the
            // hint to apply alignment; a null lookup produces the unregistered-marker hint
            // instead.
            val applicable = viewModel.arRuntime.findByName(value.name) != null
            cur.copy(
                opMessage = if (applicable) {
                    "已检测到标记 ${value.name}：点「应用对齐」建立图纸对齐"
                } else {
                    "检测到未登记标记：${value.name}"
                },
            )
        }
    }
}
