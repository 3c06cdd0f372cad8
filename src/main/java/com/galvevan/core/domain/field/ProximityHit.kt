/*
 * Key point found within range, with its distance in metres.
 */
package com.galvevan.core.domain.field

data class ProximityHit(
    val keyPoint: KeyPoint,
    val distanceM: Double,
)
