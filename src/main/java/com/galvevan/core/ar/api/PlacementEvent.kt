/*
 * A placement outcome: the hit pose with its trackable kind, or NoHit.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Pose

sealed interface PlacementEvent {
    data class Placed(val pose: Pose, val kind: TrackableKind) : PlacementEvent
    data object NoHit : PlacementEvent
}
