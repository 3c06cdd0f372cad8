/*
 * Turns a 3D preview scene into planar key points for a proximity detector, and turns the camera
 * target into a nearest-node notice in the UI state. When the detector also announces a node, and
 * auto-popup is on and nothing is pinned, the matching scene item is selected as if it were
 * tapped. Everything is written into one state flow through copy-updates. Helpers build the item's
 * detail text and inspection history rows with GMT+08:00 timestamps.
 */
package com.galvevan.feature.pipeline.preview

import androidx.lifecycle.ViewModel
import com.galvevan.core.domain.entity.LedgerInspection
import com.galvevan.core.domain.field.KeyPoint
import com.galvevan.core.domain.field.ProximityDetector
import com.galvevan.core.domain.preview.PickHit
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.scene3d.Scene3D
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PreviewViewModel(
    private val proximity: ProximityDetector,
) : ViewModel() {

    /**
     * Both updateProximity and autoSelect write it through update plus copy, so the fields they do
     * not touch are kept.
     */
    private val _state = MutableStateFlow(UiState())
    /**
     * Same planar projection as the camera target; while it is empty, updateProximity does
     * nothing.
     */
    private var keyPoints: List<KeyPoint> = emptyList()
    private var ledgerInspections: List<LedgerInspection> = emptyList()

    /** 场景里的管点（PIN）→ 近场 KeyPoint。 */
    private fun nodeKeyPoints(scene: Scene3D): List<KeyPoint> =
        scene.items
            .filter { it.kind == SceneKind.PIN }
            .mapNotNull { item ->
                val name = item.meta?.nodeName?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // Only the pin's first point is its position; pins with no points or a blank
                // nodeName are dropped.
                val p = item.points.firstOrNull() ?: return@mapNotNull null
                KeyPoint(
                    id = item.id,
                    name = name,
                    typeName = item.kind.label(),
                    x = p.x,
                    y = -p.z, // three.js→2D 的 (x, -z)
                )
            }

    /**
     * 相机跟随：把相机 XZ 目标点喂给近场探测器，把最近管点通知写进 UI 状态。
     */
    fun updateProximity(camera: PreviewCamera) {
        if (this.keyPoints.isEmpty()) return
        val update =
            proximity.update(
                nowMs = System.currentTimeMillis(),
                userX = camera.target.x,
                userY = -camera.target.z, // three.js→KeyPoint 同一投影
                keyPoints = this.keyPoints,
            )
        // Written on every call, so the notice clears to null once no node is nearest.
        val nearest = update.nearest
        val notice =
            if (nearest != null)
                ProximityNotice(nearest.keyPoint.id, nearest.keyPoint.name, nearest.distanceM)
            else null
        _state.update { it.copy(proximityNotice = notice) }
        // Being nearest only refreshes the notice; only an announcement can move the selection.
        val announce = update.announce ?: return
        // autoPopup && !pinned 才自动选中
        val current = _state.value
        if (current.autoPopup && !current.pinned) {
            autoSelect(announce.keyPoint.id)
        }
    }

    /** 自动选中对应物项，等同点击该物项 */
    private fun autoSelect(itemId: String) {
        val scene = _state.value.scene ?: return
        // An id that is missing from the current scene leaves the selection unchanged.
        val item = scene.items.firstOrNull { it.id == itemId } ?: return
        // An item with no points falls back to the camera target, with distance 0.0.
        _state.update {
            it.copy(
                selectedHit = PickHit(itemId, item.points.firstOrNull() ?: it.camera.target, 0.0),
                metaText = metaText(item),
            )
        }
    }

    /**
     * A missing inspection date becomes "—", and note falls back to faultType when description is
     * null.
     */
    private fun buildHistory(): List<HistoryRecord> =
        ledgerInspections.map { record ->
            HistoryRecord(
                id = record.id,
                date = record.inspectionDate?.let(::formatDate) ?: "—",
                status = record.status,
                note = record.description ?: record.faultType,
            )
        }

    /** `yyyy-MM-dd HH:mm`（GMT+08:00）。 */
    private fun formatDate(epochMs: Long): String {
        // A new formatter is built on each call, so no formatter instance is shared.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        // The offset is fixed whatever the device zone is; for example, epoch 0 gives "1970-01-01
        // 08:00".
        fmt.timeZone = TimeZone.getTimeZone("GMT+08:00")
        return fmt.format(Date(epochMs))
    }

    /**
     * The when is exhaustive over SceneKind, so adding a kind forces a label here.
     */
    private fun SceneKind.label(): String =
        when (this) {
            SceneKind.TUBE -> "管段"
            SceneKind.PIN,  SceneKind.BOX -> "管点"
            SceneKind.SPHERE -> "标记"
        }

    /** 物项详情文本，逐行列出；无元数据或无内容时为物项 id。 */
    private fun metaText(item: SceneItem): String = item.meta?.let { meta ->
            buildList {
                meta.segmentName?.let { add("管段：$it") }
                segmentLengthLine(item)?.let(::add)
                meta.nodeName?.let { add("管点：$it") }
                // Two decimals with a dot separator: 1.5 gives "埋深：1.50 m".
                meta.depthM?.let { add("埋深：${"%.2f".format(Locale.US, it)} m") }
                meta.diameterMm?.let { add("管径：DN$it") }
                meta.medium?.let { add("介质：$it") }
                meta.circuit?.let { add("回路：$it") }
                meta.area?.let { add("区域：$it") }
            }.let { lines -> if (lines.isEmpty()) item.id else lines.joinToString("\n") }
        } ?: item.id
}
