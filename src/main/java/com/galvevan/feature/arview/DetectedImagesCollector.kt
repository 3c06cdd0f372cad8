/*
 * Passes each emitted list of tracked images, which may be empty, to the view model's
 * onDetectedImages handler as a whole.
 */
package com.galvevan.feature.arview

import com.galvevan.core.ar.api.TrackedImage
import kotlinx.coroutines.flow.FlowCollector

class DetectedImagesCollector(
    private val viewModel: ArViewModel,
) : FlowCollector<List<TrackedImage>> {
    override suspend fun emit(value: List<TrackedImage>) {
        viewModel.onDetectedImages(value)
    }
}
