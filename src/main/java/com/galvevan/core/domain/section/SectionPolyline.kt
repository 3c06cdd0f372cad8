package com.galvevan.core.domain.section

import kotlinx.serialization.Serializable

/** A named plan polyline with its medium. */
@Serializable
data class SectionPolyline(
    val name: String,
    val medium: String,
    val points: List<PlanPoint2>,
)
