/*
 * Serializable value pairing a chainage with a from depth and a to depth.
 */
package com.galvevan.core.domain.section

import kotlinx.serialization.Serializable

@Serializable
data class SectionStep(
    val chainageM: Double,
    val fromDepthM: Double,
    val toDepthM: Double,
)
