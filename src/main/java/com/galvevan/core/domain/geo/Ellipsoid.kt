/*
 * Holds an ellipsoid's axis and flattening, and derives e2 and b once at construction.
 */
package com.galvevan.core.domain.geo

/**
 * A reference ellipsoid given by its semi-major axis [a] (metres) and flattening [f].
 */
class Ellipsoid(val a: Double, val f: Double) {
    val e2: Double = 2.0 * f - f * f        // first eccentricity²
    val b: Double = a * (1.0 - f)           // semi-minor axis
}
