/*
 * Turns one gesture's pointer input into callbacks and returns when that gesture ends. The
 * transform, draft and mode are read once at the first down, so callbacks that change them
 * mid-gesture do not switch branches. The drag branch follows a single pointer, the add branch
 * waits for one release, and the pan branch tracks every pressed pointer.
 */
package com.galvevan.feature.modeling

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.galvevan.core.domain.modeling.ModelingDraft

/**
 * Handles one gesture on the modeling canvas: dragging a handle hit on the first down,
 * tapping to insert a point while adding in edit mode, or otherwise panning and pinch-zooming.
 */
@Suppress("ComplexMethod", "NestedBlockDepth")
internal suspend fun AwaitPointerEventScope.detectCanvasGestures(
    transformState: State<PlanViewTransform?>,
    draftState: State<ModelingDraft>,
    modeState: State<ModelingMode>,
    touchRadiusPx: Float,
    onSelectHandle: (Int) -> Unit,
    onDragHandle: (Int, Double, Double) -> Unit,
    addState: State<Boolean>,
    onInsertAt: (Double, Double) -> Unit,
    onZoom: (Double, Double, Double) -> Unit,
    onPan: (Double, Double) -> Unit,
) {
    // requireUnconsumed = false lets a down that another handler already consumed still start a
    // gesture here.
    val down = awaitFirstDown(requireUnconsumed = false)
    val transform = transformState.value
    val draft = draftState.value
    val mode = modeState.value
    // Handles are hit-tested only in edit mode with a transform, so a null transform falls through
    // to inserting or panning.
    val hit = if (mode == ModelingMode.EDIT && transform != null) {
        hitHandle(draft.geometry, transform, down.position, touchRadiusPx)
    } else {
        null
    }
    if (hit != null) {
        onSelectHandle(hit)
        var dragging = true
        while (dragging) {
            val ev = awaitPointerEvent()
            // Only the pointer that hit the handle drives the drag, so a second finger is ignored.
            // The drag ends when that pointer lifts or is missing from the event.
            val change = ev.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) {
                dragging = false
            } else {
                onDragHandle(hit, change.position.x.toDouble(), change.position.y.toDouble())
                change.consume()
            }
        }
    } else if (mode == ModelingMode.EDIT && addState.value) {
        val up = waitForUpOrCancellation()
        // Moving beyond touch slop or cancelling inserts nothing, and this branch never pans
        // either.
        if (up != null && (up.position - down.position).getDistance() <= viewConfiguration.touchSlop) {
            onInsertAt(up.position.x.toDouble(), up.position.y.toDouble())
        }
    } else {
        // Zero means there is no baseline yet, so the first two-finger event only records a
        // distance. For example, fingers 100 px apart and then 120 px apart give a zoom factor of
        // 1.2.
        var prevDistance = 0.0
        var engaged = true
        while (engaged) {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            if (pressed.isEmpty()) {
                engaged = false
            } else {
                // Panning follows the centroid of all pressed pointers, so moving a pinch also
                // pans.
                val centroid = pressed.fold(Offset.Zero) { acc, c -> acc + c.position } /
                    pressed.size.toFloat()
                if (pressed.size >= 2) {
                    val distance = (pressed[0].position - pressed[1].position).getDistance()
                    if (prevDistance > 0.0) {
                        onZoom(
                            distance / prevDistance,
                            centroid.x.toDouble(),
                            centroid.y.toDouble(),
                        )
                    }
                    prevDistance = distance.toDouble()
                } else {
                    // Dropping to one finger resets the baseline, so a later second finger starts
                    // a fresh pinch instead of zooming from a stale distance.
                    prevDistance = 0.0
                }
                // The pan delta is the movement since the last event of the centroid of pointers
                // pressed in both events. For example, a centroid moving from (10,10) to (14,7)
                // pans by (4,-3).
                val moving = pressed.filter { it.previousPressed }
                if (moving.isNotEmpty()) {
                    val last = moving.fold(Offset.Zero) { acc, c -> acc + c.previousPosition } /
                        moving.size.toFloat()
                    val now = moving.fold(Offset.Zero) { acc, c -> acc + c.position } /
                        moving.size.toFloat()
                    onPan(
                        (now.x - last.x).toDouble(),
                        (now.y - last.y).toDouble(),
                    )
                }
                // Every change is consumed, including unpressed ones, so other pointer handlers do
                // not also react to this gesture.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
