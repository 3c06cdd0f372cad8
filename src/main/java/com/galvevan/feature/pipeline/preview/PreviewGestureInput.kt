/*
 * Chooses one of two gesture handlers for the preview canvas and gives it lambdas that read the
 * latest state. In edit mode, handle drags and point inserts are turned into plan coordinates
 * through toPlan with the current view-model state before they reach the session. In view mode,
 * rotate, zoom and pan go straight to the view model, while taps must pass a TapGate before a
 * selection is made.
 */
package com.galvevan.feature.pipeline.preview

import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

import com.galvevan.core.domain.preview.PreviewEditSession
import com.galvevan.core.domain.preview.PreviewEditSnapshot
import com.galvevan.core.domain.preview.TapGate
import com.galvevan.core.gl.PreviewGlRenderer

/**
 * Wires the view-mode gesture set, or the inline-edit gesture set while an inline edit is
 * active, over the preview canvas.
 */
internal suspend fun previewGestureInput(
    scope: PointerInputScope,
    editSnapshot: PreviewEditSnapshot,
    inlineEditSession: PreviewEditSession?,
    viewModel: PreviewViewModel,
    viewportState: State<IntSize>,
    tapGate: TapGate,
    hostView: View,
    renderer: PreviewGlRenderer,
) {
    // This branch needs both an active snapshot and a non-null session; if either is missing, the
    // view-mode gestures are wired instead.
    if (editSnapshot.active && inlineEditSession != null) {
        // The getters are lambdas rather than values, so each gesture reads the state as it is
        // when it fires, not as it was when wiring began.
        previewEditGestures(
            scope,
            { inlineEditSession.snapshot.value },
            { viewModel.state.value.camera },
            { editHandleItems(inlineEditSession.snapshot.value, viewModel.state.value) },
            { viewportState.value },
            inlineEditSession::selectHandle,
            { index, pos -> inlineEditSession.dragHandleToPlan(index, pos.toPlan(viewModel.state.value)) },
            { pos -> inlineEditSession.insertPointAtPlan(pos.toPlan(viewModel.state.value)) },
            viewModel::onRotate,
            viewModel::onZoom,
            { dx, dy -> val size = viewportState.value; viewModel.onPan(dx, dy, size.width.toDouble(), size.height.toDouble()) },
        )
    } else {
        // View-mode gestures: rotate, zoom, pan and tap-to-select.
        previewGestures(
            scope,
            viewModel::onRotate,
            viewModel::onZoom,
            { dx, dy -> val size = viewportState.value; viewModel.onPan(dx, dy, size.width.toDouble(), size.height.toDouble()) },
            { sx, sy ->
                viewportState.value
                // A tap that the gate rejects at the current uptime triggers neither haptic
                // feedback nor selection.
                if (tapGate.accept(SystemClock.uptimeMillis())) {
                    hostView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    // Selection uses the renderer's surface size and camera snapshot rather than
                    // viewportState or the view-model camera.
                    val (width, height) = renderer.surfaceViewport()
                    viewModel.select(sx, sy, width.toDouble(), height.toDouble(), renderer.cameraSnapshot())
                }
            },
        )
    }
}
