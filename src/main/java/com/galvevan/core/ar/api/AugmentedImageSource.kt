/*
 * Detected images come both as a current list and as one-off detection events. Switching the
 * active image database can fail, and it reports that through Outcome.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.Outcome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface AugmentedImageSource {
    val detectedImages: StateFlow<List<TrackedImage>>
    val detectionEvents: Flow<MarkerDetectionEvent>
    fun setActiveDatabase(ref: ImgdbRef): Outcome<Unit>
    val activeDatabase: StateFlow<ImgdbRef?>
}
