/*
 * One depth reading, with the distance in metres and a confidence value.
 */
package com.galvevan.core.ar.api

data class DepthSample(
    val distanceM: Float,
    val confidence: Float,
)
