/*
 * Turns the RTK session stream into a walk trail: each state becomes a plan pose, is filtered,
 * then appended.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.device.RtkSessionEngine

/** Collects RTK poses and appends each accepted one to the walk trail. */
internal suspend fun ModelingViewModel.startWalkTask(engine: RtkSessionEngine) {
    engine.state.collect { session ->
        val pose = ModelingLogic.poseToPlan(session, geoBridge, calibrationApplier) ?: return@collect
        if (acceptControlPoint(pose)) {
            walkPoints += pose
            // Publishes a fresh copy, not the mutable walkPoints list itself.
            _walkTrail.value = walkPoints.toList()
        }
    }
}
