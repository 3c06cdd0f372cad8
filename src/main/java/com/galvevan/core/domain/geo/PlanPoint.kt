package com.galvevan.core.domain.geo

/** Projected local coordinates in `long mm`. */
data class PlanPoint(
    val xMm: Long,
    val yMm: Long,
    val altMm: Long,
)
