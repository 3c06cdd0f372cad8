package com.galvevan.core.domain.section

import kotlinx.serialization.Serializable

/** A well or joint marker at a chainage along a section; [depthM] is optional. */
@Serializable
data class SectionMarker(
    val chainageM: Double,
    val kind: SectionMarkerKind,
    val name: String,
    val depthM: Double? = null,
)
