package com.galvevan.core.domain.section

import kotlinx.serialization.Serializable

/**
 * One circle on the cross-section, placed at [offsetM]/[depthM] with diameter [diameterM]
 * (all in metres), labelled by [name] and tagged with its [medium].
 */
@Serializable
data class SectionCircle(
    val offsetM: Double,
    val depthM: Double,
    val diameterM: Double,
    val name: String,
    val medium: String,
)
