package com.galvevan.core.domain.geo

/** Plane point from a Gauss-Kruger projection. */
data class Gk(val easting: Double, val northing: Double, val zone: Int, val cmDeg: Double)
