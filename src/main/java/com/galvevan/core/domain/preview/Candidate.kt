/*
 * Pairs an angle and a distance with a SceneSpan3 point.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneSpan3

internal data class Candidate(
    val angle: Double,
    val point: SceneSpan3,
    val distance: Double,
)
