package com.galvevan.core.domain.preview

/** Where a world point lands in the viewport, plus how deep it is. */
data class ProjectedPoint(
    val pxX: Double,
    val pxY: Double,
    val depthM: Double,
    val behind: Boolean,
    val onScreen: Boolean,
)
