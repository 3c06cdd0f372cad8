/*
 * The gesture sets that previewGestureInput wires over the preview canvas. View mode: one finger
 * rotates, two fingers zoom and pan, a tap selects. Edit mode: the same camera gestures, but a
 * drag that starts on a handle moves that handle, and a tap selects a handle or, while add is
 * armed, inserts a point (EditModeLogic decides). Screen positions become scene points on the
 * level of the handles, and toPlan turns them into plan millimetres for the edit session.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.preview.EditModeLogic
import com.galvevan.core.domain.preview.EditTapAction
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.preview.PreviewEditOverlay
import com.galvevan.core.domain.preview.PreviewEditSnapshot
import com.galvevan.core.domain.preview.pickGround
import com.galvevan.core.domain.preview.project
import com.galvevan.core.domain.preview.screenToRay
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3
import kotlin.math.hypot

/** 浏览态手势：单指旋转，双指缩放 / 平移，点击拾取。 */
internal suspend fun previewGestures(
    scope: PointerInputScope,
    onRotate: (Double, Double) -> Unit,
    onZoom: (Double) -> Unit,
    onPan: (Double, Double) -> Unit,
    onTap: (Double, Double) -> Unit,
) = scope.cameraGestures(onRotate, onZoom, onPan, onTap = { onTap(it.x.toDouble(), it.y.toDouble()) })

/** 编辑态手势：拖柄拖动、点选拖柄 / 加点插入；其余同浏览态。 */
internal suspend fun previewEditGestures(
    scope: PointerInputScope,
    snapshot: () -> PreviewEditSnapshot,
    camera: () -> PreviewCamera,
    handles: () -> List<SceneItem>,
    viewport: () -> IntSize,
    onSelectHandle: (Int?) -> Unit,
    onDragHandle: (Int, SceneSpan3) -> Unit,
    onInsert: (SceneSpan3) -> Unit,
    onRotate: (Double, Double) -> Unit,
    onZoom: (Double) -> Unit,
    onPan: (Double, Double) -> Unit,
) {
    // The lambdas are called on each use, so every hit test uses the current viewport, camera and
    // handles.
    fun handleAt(p: Offset) = viewport().let { handleIndexAt(p.x.toDouble(), p.y.toDouble(), camera(), handles(), it.width.toDouble(), it.height.toDouble()) }
    // Before the view has a size there is no ray to cast, so scenePoint returns null and the tap
    // or drag does nothing.
    fun scenePoint(p: Offset, index: Int?) = viewport().let { size ->
        if (size.width <= 0 || size.height <= 0) return@let null
        val hs = handles()
        // The ground plane's height comes from the given handle's first point, else from the first
        // handle, else 0.0, so a picked point lands at handle level.
        val y = (index?.let { hs.getOrNull(it) } ?: hs.firstOrNull())?.points?.firstOrNull()?.y ?: 0.0
        pickGround(camera().screenToRay(p.x.toDouble(), p.y.toDouble(), size.width.toDouble(), size.height.toDouble()), y)
    }
    scope.cameraGestures(
        onRotate, onZoom, onPan,
        onTap = { p ->
            val index = handleAt(p)
            when (EditModeLogic.resolveTap(snapshot().toModeState(), index)) {
                EditTapAction.SELECT_HANDLE -> onSelectHandle(index)
                // Insertion passes a null index, so the new point is picked at the first handle's
                // height.
                EditTapAction.INSERT_POINT -> scenePoint(p, null)?.let(onInsert)
                EditTapAction.IGNORE -> Unit
            }
        },
        grab = { p -> handleAt(p)?.takeIf { EditModeLogic.canStartDrag(snapshot().toModeState(), it) }?.also { onSelectHandle(it) } },
        onGrabbedDrag = { index, p -> scenePoint(p, index)?.let { onDragHandle(index, it) } },
    )
}

/** 编辑中管段的拖柄（与渲染的 overlay 同源：渲染项给高程）。 */
internal fun editHandleItems(snapshot: PreviewEditSnapshot, ui: PreviewViewModel.UiState): List<SceneItem> =
    PreviewEditOverlay.handleItems(
        snapshot.geometry,
        ui.geoOrigin,
        ui.renderItems.firstOrNull { it.kind == SceneKind.TUBE && it.meta?.segmentName == snapshot.segmentName }?.points,
        snapshot.selectedIndex,
    )

/** 场景点 → 平面毫米（高程不取自画面，置 0）。 */
internal fun SceneSpan3.toPlan(ui: PreviewViewModel.UiState): PlanPoint =
    PlanPoint(PreviewEditOverlay.planXMm(x, ui.geoOrigin), PreviewEditOverlay.planYMm(z, ui.geoOrigin), 0)

/** 屏幕点 [HANDLE_HIT_TOLERANCE_PX][EditModeLogic.HANDLE_HIT_TOLERANCE_PX] 内最近的拖柄索引；无则 null。 */
internal fun handleIndexAt(
    pxX: Double,
    pxY: Double,
    camera: PreviewCamera,
    handles: List<SceneItem>,
    viewportW: Double,
    viewportH: Double,
): Int? {
    // A viewport with no width or height can't be projected onto, so nothing is hit.
    if (viewportW <= 0.0 || viewportH <= 0.0) return null
    // Handles with no points or behind the camera are skipped; the rest are kept only within the
    // pixel tolerance, and the nearest handle's id is turned back into its index.
    return handles.mapNotNull { h ->
        val p = camera.project(h.points.firstOrNull() ?: return@mapNotNull null, viewportW, viewportH)
        if (p.behind) null else h to hypot(p.pxX - pxX, p.pxY - pxY)
    }.filter { it.second <= EditModeLogic.HANDLE_HIT_TOLERANCE_PX }
        .minByOrNull { it.second }
        ?.let { PreviewEditOverlay.handleIndex(it.first.id) }
}

/**
 * 单指拖动：按住拖柄时交给 [onGrabbedDrag]，否则旋转；双指缩放 / 平移；
 * 未超过触摸阈值的单指抬起算点击。
 */
private suspend fun PointerInputScope.cameraGestures(
    onRotate: (Double, Double) -> Unit,
    onZoom: (Double) -> Unit,
    onPan: (Double, Double) -> Unit,
    onTap: (Offset) -> Unit,
    grab: (Offset) -> Int? = { null },
    onGrabbedDrag: (Int, Offset) -> Unit = { _, _ -> },
) = awaitEachGesture {
    // The down position is kept: the slop check, the grab test and the tap are all measured from
    // it.
    val down = awaitFirstDown(requireUnconsumed = false)
    var grabbed: Int? = null
    var moved = false
    // Once a second finger has been seen, multi stays true for the rest of the gesture, so later
    // one-finger moves neither rotate nor count as a tap.
    var multi = false
    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        if (pressed.size >= 2) {
            multi = true
            val zoom = event.calculateZoom()
            if (zoom != 1f) onZoom(zoom.toDouble())
            val pan = event.calculatePan()
            if (pan != Offset.Zero) onPan(pan.x.toDouble(), pan.y.toDouble())
        } else if (pressed.size == 1 && !multi) {
            val change = pressed[0]
            // The drag starts only when the finger is more than touchSlop from the down point;
            // with an 8 px slop, a 5 px wobble still counts as a tap. grab tests the down point,
            // so the drag takes the handle under the first touch.
            if (!moved && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                moved = true
                grabbed = grab(down.position)
            }
            if (moved) {
                val d = change.positionChange()
                // Copying the var into a local val lets the null check smart-cast it.
                val g = grabbed
                // A grabbed handle gets the finger's absolute position, since it follows the
                // finger; rotation gets only this event's delta.
                if (g != null) onGrabbedDrag(g, change.position) else if (d != Offset.Zero) onRotate(d.x.toDouble(), d.y.toDouble())
            }
        }
        // Consuming every change keeps other handlers from reacting to these moves.
        event.changes.forEach { it.consume() }
    } while (event.changes.any { it.pressed })
    // A tap is reported only when the finger never passed the slop and no second finger took part.
    if (!moved && !multi) onTap(down.position)
}
