package com.galvevan.core.domain.geo

/** Gauss-Kruger zone number and its central meridian. */
data class GkZone(
    val zone: Int,
    val cmDeg: Double,
)
