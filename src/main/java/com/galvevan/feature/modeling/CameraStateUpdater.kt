/*
 * Collects preview camera values and stores the latest one as the camera field of the view model's
 * shared state.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.domain.preview.PreviewCamera

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CameraStateUpdater(
  private val viewModel: ModelingViewModel,
) : FlowCollector<PreviewCamera> {
  override suspend fun emit(value: PreviewCamera) {
    viewModel._state.update {
      it.copy(
        sceneCamera = value,
      )
    }
  }
}
