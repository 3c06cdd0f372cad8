package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneSpan3

/** A pick candidate: its screen distance, the world point, and its distance in metres. */
internal data class ScreenCandidate(
    val screenDist: Double,
    val point: SceneSpan3,
    val distanceM: Double,
)
