/*
 * Holds the state model and pure helper functions for a pipeline scene preview: the selected area,
 * camera, filters, selection, colouring options and status texts all travel together in one
 * immutable UiState. The companion functions keep no state. They turn scene items into a length
 * label, pick a default work area from the options, and decide the ARGB colour of each rendered
 * item. Colour choice follows a fixed precedence that a caller passes in as flags plus a line-key
 * colour map.
 */
package com.galvevan.feature.pipeline.preview

import androidx.lifecycle.ViewModel
import com.galvevan.core.domain.preview.PickHit
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.preview.depthModulatedColorArgb
import com.galvevan.core.domain.render.LinePalette
import com.galvevan.core.domain.routemenu.RouteMenu
import com.galvevan.core.domain.scene3d.CameraFit
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.Scene3D
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.planarLengthM
import com.galvevan.core.domain.search.PointCandidate
import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.core.gl.PreviewRenderConfig
import java.util.Locale
import kotlin.ranges.ClosedRange

class PreviewViewModel : ViewModel() {

    /**
     * Maps line keys to ARGB colours and starts empty; itemColor takes such a map and uses
     * LinePalette for any key missing from it.
     */
    private var lineColorByKey: Map<String, Int> = emptyMap()

    /**
     * segmentCount is the ranking value that chooseDefaultArea uses when no preferred id matches.
     */
    data class AreaOption(
        val id: String,
        val name: String,
        val segmentCount: Int,
    )

    /**
     * A camera move described by its start and end poses.
     */
    data class CameraTransition(
        val from: PreviewCamera,
        val to: PreviewCamera,
    )

    data class HistoryRecord(
        val id: String,
        val timeText: String,
        val status: String?,
        val detail: String?,
    )

    data class ProximityNotice(
        val itemId: String,
        val name: String,
        val distanceM: Double,
    )

    /**
     * The defaults describe a loading screen with no scene, all kinds visible, the default camera
     * and no selection.
     */
    data class UiState(
        val loading: Boolean = true,
        val mode: PreviewMode = PreviewMode.THREE_D,
        val scene: Scene3D? = null,
        val renderItems: List<SceneItem> = emptyList(),
        val camera: PreviewCamera = DEFAULT_CAMERA,
        /** 可见类别（默认全开）。 */
        val visibleKinds: Set<SceneKind> = SceneKind.entries.toSet(),
        val visibleMediums: Set<String> = emptySet(),
        val mediumOptions: List<String> = emptyList(),
        val depthRangeM: ClosedRange<Double>? = null,
        val trenchSpread: Boolean = false,
        val selected: PickHit? = null,
        val selectedMeta: String? = null,
        val transition: CameraTransition? = null,
        val areas: List<AreaOption> = emptyList(),
        val selectedAreaId: String? = null,
        val searchPoints: List<PointCandidate> = emptyList(),
        val menu: RouteMenu = RouteMenu(),
        val renderConfig: PreviewRenderConfig = PreviewRenderConfig(),
        val chainDisplay: Boolean = true,
        val pipeRenderMode: PipeRenderMode = PipeRenderMode.DEFAULT,
        /** 管线按线路分色。 */
        val colorByLine: Boolean = true,
        /** 按电压等级给管线段着色（优先于按线路分色）。 */
        val colorByVoltage: Boolean = false,
        val autoPopup: Boolean = true,
        val pinned: Boolean = false,
        val nearby: ProximityNotice? = null,
        val positionNote: String = "无 RTK 定位：以视角中心判定关键点",
        val showHistory: Boolean = false,
        val history: List<HistoryRecord> = emptyList(),
        /** 预览徽标。 */
        val badge: String = "预览模式（无定位）",
        val message: String? = null,
        val geoOrigin: GeoOrigin? = null,
        val geoRegistered: Boolean = false,
        val geoFallbackReason: String? = null,
        val cameraFit: CameraFit? = null,
        val cameraBounds: SceneBounds? = null,
    )

    companion object {
        // A single shared instance that serves as the camera default in UiState.
        val DEFAULT_CAMERA: PreviewCamera = PreviewCamera()

        /** 管线的平面长度行；非管线或长度无效时为 null。 */
        fun segmentLengthLine(item: SceneItem): String? {
            // Only tube items get a length line; every other kind returns null immediately.
            if (item.kind != SceneKind.TUBE) return null
            val planarLengthM = planarLengthM(item.points)
            // Infinite, NaN, zero and negative lengths all give null, so a degenerate tube shows
            // no length instead of a bogus number.
            if (planarLengthM.isInfinite() || planarLengthM.isNaN() || planarLengthM <= 0.0) return null
            // Locale.US forces a dot as the decimal separator, so 12.345 becomes "长度：12.3 m"
            // whatever the device locale is.
            return "长度：" + String.format(Locale.US, "%.1f", planarLengthM) + " m"
        }

        /** 优先取 [preferredId] 对应的作业区，否则取管段最多者，再否则取第一个。 */
        fun chooseDefaultArea(options: List<AreaOption>, preferredId: String?): AreaOption? =
            options.firstOrNull { it.id == preferredId }
                ?: options.maxByOrNull { it.segmentCount }
                ?: options.firstOrNull()

        /** 着色优先级：按电压（管线）> 按线路（管线且有线路键）> 按深度调制基色。 */
        fun itemColor(
            colorByLine: Boolean,
            colorByVoltage: Boolean,
            kind: SceneKind,
            lineKey: String?,
            lineColorByKey: Map<String, Int>,
            baseColorArgb: Int,
            depthM: Double,
            circuit: String? = null,
            medium: String? = null,
        ): Int = when {
            // The voltage flag wins for tubes even when colorByLine is also on, and it ignores
            // lineKey completely.
            colorByVoltage && kind == SceneKind.TUBE ->
                voltageColorArgb(inferVoltageKv(circuit, medium))
            // A tube with a line key takes its colour from the map, or from LinePalette when the
            // map has no entry for that key.
            colorByLine && kind == SceneKind.TUBE && lineKey != null ->
                lineColorByKey[lineKey] ?: LinePalette.colorFor(lineKey)
            else -> depthModulatedColorArgb(baseColorArgb, depthM)
        }
    }
}
