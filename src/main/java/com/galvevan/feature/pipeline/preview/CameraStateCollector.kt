/*
 * Collects PreviewCamera emissions. Each value is written into the view model's state first and
 * then passed to updateProximity.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.preview.PreviewCamera
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class CameraStateCollector(
    private val vm: PreviewViewModel,
) : FlowCollector<PreviewCamera> {
    override suspend fun emit(value: PreviewCamera) {
        vm._state.update { it.copy(camera = value) }; vm.updateProximity(value)
    }
}
