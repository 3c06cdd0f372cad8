/*
 * Sent on distanceEvents: either a measurement with a reliability flag, or Unavailable.
 */
package com.galvevan.core.ar.api

sealed interface DistanceEvent {
    data class Measured(val distanceM: Float, val confidence: Float, val reliable: Boolean) : DistanceEvent
    data object Unavailable : DistanceEvent
}
