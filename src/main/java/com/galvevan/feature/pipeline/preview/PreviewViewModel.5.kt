/*
 * Keeps the whole preview screen state in one UiState flow and changes it only through
 * copy-on-update, so observers always see a consistent snapshot. A tap passes through outlier
 * removal, optional chain merging, a screen-space pick with a camera-pick fallback, and then
 * resolution to a member segment. Editing geometry and toggling kinds rebuild renderItems from the
 * scene with the current filters. focus does not move the camera itself: it emits a
 * CameraTransition that the view plays and then clears with consumeTransition, while applyCamera
 * pushes a camera to the controller.
 */
package com.galvevan.feature.pipeline.preview

import android.util.Log
import androidx.lifecycle.ViewModel
import com.galvevan.core.domain.field.ProximityDetector
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.preview.PickHit
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.preview.PreviewEditOverlay
import com.galvevan.core.domain.preview.nearestScreenDistancePx
import com.galvevan.core.domain.preview.pick
import com.galvevan.core.domain.preview.pickByScreen
import com.galvevan.core.domain.preview.resolveChainMember
import com.galvevan.core.domain.preview.withoutOutlierTubes
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneLink
import com.galvevan.core.gl.PreviewCameraController
import com.galvevan.core.gl.buildChainedDisplay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.Locale

/**
 * The controller receives cameras only through applyCamera, and proximity is reset whenever auto
 * popup is switched.
 */
class PreviewViewModel(
    private val controller: PreviewCameraController,

    private val proximity: ProximityDetector = ProximityDetector(),
) : ViewModel() {

    /**
     * focus uses this ratio when fitting the camera to an item.
     */
    private var viewportAspect: Double = 16.0 / 9.0

    private val _state = MutableStateFlow(UiState())

    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Taps are ignored while pinned. cameraOverride is the camera used for picking, and a miss
     * reports both its distance and the stored camera's, so any difference between them shows in
     * the status.
     */
    fun select(pxX: Double, pxY: Double, viewportW: Double, viewportH: Double, cameraOverride: PreviewCamera?) {
        if (_state.value.pinned) return
        val snap = _state.value

        val camera = cameraOverride ?: snap.camera

        // Outliers are dropped before picking and before the meta lookup, so an outlier tube can
        // never become the selection.
        val allSegs = snap.renderItems.withoutOutlierTubes()
        val chainDisplay = if (snap.chainDisplay) buildChainedDisplay(allSegs) else null

        // With chaining on, picks run against merged chain items whose ids need not be segment
        // ids, which is why the hit is later mapped through displayMembers.
        val pickItems = chainDisplay?.items ?: allSegs

        // An empty candidate list short-circuits to a miss. Otherwise the screen-space pick runs
        // with the two pixel tolerances passed, and camera.pick is tried only when it returns
        // null.
        val hit = if (pickItems.isEmpty()) {
            null
        } else {
            pickByScreen(pickItems, pxX, pxY, viewportW, viewportH, camera,
                72.0,
                96.0) ?: camera.pick(pxX, pxY, viewportW, viewportH, pickItems)
        }

        if (hit == null) {
            // This distance is only for the miss status, and it prints "-" when it is null.
            val nearest = nearestScreenDistancePx(pickItems, pxX, pxY, viewportW, viewportH, camera)

            val detail = "候选 ${pickItems.size} 件，最近 ${nearest?.let { "%.0fpx".format(Locale.US, it) } ?: "-"}" + "，cam=${"%.0f".format(Locale.US, camera.distanceM)}" + "/vm=${"%.0f".format(Locale.US, snap.camera.distanceM)}" + "，vp=${viewportW.toInt()}x${viewportH.toInt()}"

            _state.update { it.copy(pickHit = null, metaText = null, statusText = "拾取：未命中（$detail）") }
            return
        }

        // A null members list means the hit item is an ordinary segment even with chaining on, so
        // it takes the plain-segment path.
        val members = chainDisplay?.displayMembers?.get(hit.itemId)
        if (chainDisplay == null || members == null) {

            logPick(pxX, pxY, onChain = false, hitId = hit.itemId, segId = null, chainagePx = null)
            val item = allSegs.firstOrNull { it.id == hit.itemId }
            _state.update { it.copy(pickHit = hit, metaText = item?.let { metaText(it) }, statusText = "拾取 ${hit.itemId}") }
            return
        }

        // A hit on a chained display item is resolved to the member segment under the tap.
        val chainItem = chainDisplay.items.firstOrNull { it.id == hit.itemId }
        // Member ids with no matching segment are dropped without notice.
        val memberItems = members.mapNotNull { id -> allSegs.firstOrNull { it.id == id } }

        // The chain's own polyline is passed, or an empty one if the chain item cannot be found.
        val member = resolveChainMember(hit.itemId, pxX, pxY, chainItem?.points.orEmpty(), memberItems, camera, viewportW, viewportH, 72.0)

        // If no member can be resolved, the chain id stays selected and the meta text asks the
        // user to zoom in.
        if (member == null) {

            logPick(pxX, pxY, onChain = true, hitId = hit.itemId, segId = null, chainagePx = null)
            _state.update {
                it.copy(
                    pickHit = hit,
                    metaText = "该链包含 ${members.size} 段，请放大后点选具体段",
                    statusText = "拾取 ${hit.itemId}：里程解析失败（成员 ${members.size}）",
                )
            }
            return
        }
        logPick(pxX, pxY, onChain = true, hitId = hit.itemId, segId = member.memberId, chainagePx = member.chainagePx)

        val memberItem = allSegs.firstOrNull { it.id == member.memberId }
        _state.update {
            it.copy(
                pickHit = hit.copy(itemId = member.memberId),
                metaText = memberItem?.let { mi -> metaText(mi) },
                statusText = "拾取 ${hit.itemId} → ${member.memberId}（里程 ${member.chainagePx.toInt()}px）",
            )
        }
    }

    /**
     * Wrapping the logging in runCatching means an exception from it never interrupts selection.
     */
    private fun logPick(pxX: Double, pxY: Double, onChain: Boolean, hitId: String, segId: String?, chainagePx: Double?) {
        fun fmt(v: Double) = "%.1f".format(Locale.US, v)

        runCatching {
            Log.i("PICK_DIAG", "tap=(${fmt(pxX)},${fmt(pxY)}) pickOn=${if (onChain) "chain" else "seg"} hit=$hitId member=${segId ?: "-"} chainage=${chainagePx?.let { fmt(it) } ?: "-"}")
        }
    }

    /**
     * Pinned state and the status text are left as they are.
     */
    fun clearSelection() {
        _state.update { it.copy(pickHit = null, metaText = null) }
    }

    /**
     * Blank names and empty geometry are ignored, and with no scene loaded the call returns
     * without any status.
     */
    fun applyEditedGeometry(segmentName: String, geometry: List<PlanPoint>, diameterMm: Int?, burialDepthMm: Long?) {
        if (segmentName.isBlank() || geometry.isEmpty()) return

        val current = _state.value
        val scene = current.scene ?: return

        // Only the first TUBE whose meta has this segment name is edited, and items of other kinds
        // are never touched.
        val idx = scene.items.indexOfFirst { it.kind == SceneKind.TUBE && it.meta?.segmentName == segmentName }
        if (idx < 0) {
            _state.update { it.copy(statusText = "几何已保存，但预览中未找到管段「$segmentName」") }
            return
        }

        val item = scene.items[idx]
        val points = PreviewEditOverlay.scenePoints(geometry, current.geoOrigin, item.points)
        // Diameter is in millimetres; the scene radius is in metres.
        val radiusM = diameterMm?.let { it / 2000.0 } ?: item.radiusM
        val editedMeta = item.meta?.let { meta ->
            meta.copy(
                depthM = burialDepthMm?.let { it / 1000.0 } ?: meta.depthM,
                diameterMm = diameterMm ?: meta.diameterMm,
            )
        }
        val editedItem = item.copy(points = points, radiusM = radiusM, meta = editedMeta)
        // The list is copied before the index is replaced, so the previous scene object is left
        // unchanged.
        val editedScene = scene.copy(items = scene.items.toMutableList().apply { set(idx, editedItem) })

        // Render items are rebuilt with the current filters. If those filters hide the edited
        // tube, refreshedItem is null and the selection falls back to the camera target and
        // editedItem's meta.
        val refreshed = computeItems(editedScene, current.visibleKinds, current.visibleMediums, current.renderConfig.verticalScale, current.depthRangeM, current.colorByLine)

        val refreshedItem = refreshed.firstOrNull { it.id == editedItem.id }

        _state.update {
            it.copy(
                scene = editedScene,
                renderItems = refreshed,
                pickHit = PickHit(
                    editedItem.id,
                    refreshedItem?.points?.firstOrNull() ?: it.camera.target,
                    0.0,
                ),
                metaText = refreshedItem?.let { metaText(it) } ?: metaText(editedItem),
                transition = null,
                statusText = "几何已保存并更新预览",
            )
        }
    }

    /**
     * The proximity detector is reset every time, whether the flag turns on or off.
     */
    fun setAutoPopup(enabled: Boolean) = proximity.reset().let { _state.update { it.copy(autoPopup = enabled) } }

    fun togglePin() = _state.update { it.copy(pinned = !it.pinned) }

    fun dismissNearby() = _state.update { it.copy(nearby = null) }

    fun openHistory() = _state.update { it.copy(historyOpen = true, history = buildHistory()) }

    fun closeHistory() = _state.update { it.copy(historyOpen = false) }

    /**
     * An unknown id sets a status message, while a missing scene returns silently.
     */
    fun focus(itemId: String) {
        val snap = _state.value
        val scene = snap.scene ?: return
        val item = scene.items.firstOrNull { it.id == itemId } ?: run {
            _state.update { it.copy(statusText = "该点不在预览场景") }
            return
        }
        val fit = SceneLink.focusFit(scene, listOf(itemId))
        // The fitted camera is clamped by constrained before it becomes the transition target. The
        // stored camera stays unchanged until the transition is applied.
        val next = snap.camera.fit(fit, viewportAspect).constrained(5.0, 85.0, 2.0, 20000.0)

        _state.update { it.copy(transition = CameraTransition(snap.camera, next), pickHit = PickHit(itemId, item.points.firstOrNull() ?: snap.camera.target, 0.0), metaText = metaText(item)) }
    }

    fun applyCamera(camera: PreviewCamera) {
        controller.set(camera)
    }

    /**
     * The view calls this after playing a transition so that it is not replayed.
     */
    fun consumeTransition() = _state.update { it.copy(transition = null) }

    /**
     * add returns false when the kind is already present, which turns the call into a removal, so
     * toggling TUBE on {TUBE} leaves {}. The selection is cleared because the picked item may now
     * be hidden, and without a scene renderItems becomes empty.
     */
    fun toggleKind(kind: SceneKind) = _state.update { s ->
        val next = s.visibleKinds.toMutableSet().apply { if (!add(kind)) remove(kind) }
        s.copy(visibleKinds = next, renderItems = s.scene?.let { computeItems(it, next, s.visibleMediums, s.renderConfig.verticalScale, s.depthRangeM, s.colorByLine, s.colorByVoltage) }
                ?: emptyList(), pickHit = null, metaText = null)
    }
}
