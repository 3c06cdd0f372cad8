/*
 * Defines the preview screen's view model and the single immutable state record for everything the
 * 3D preview shows. That covers the scene and render list, camera and transition, kind, medium and
 * depth filters, selection and popup data, search results, menu and render options, GPS tracking
 * notices, review history and geo-anchoring status.
 */
package com.galvevan.feature.pipeline.preview

import androidx.lifecycle.ViewModel
import com.galvevan.core.domain.preview.PickHit
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.routemenu.RouteMenu
import com.galvevan.core.domain.scene3d.CameraFit
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.Scene3D
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.search.PointCandidate
import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.core.gl.PreviewRenderConfig

/**
 * Extends the lifecycle ViewModel with a no-argument constructor, so the default ViewModelProvider
 * factory can create it; as shown it declares no fields of its own and only encloses UiState.
 */
class PreviewViewModel() : ViewModel() {

    /**
     * Every property has a default, so UiState() is a valid starting state: FAR mode, not loading,
     * no scene, empty lists and filters, polygon pipe rendering, and chain display, line and
     * voltage colouring, auto popup and pinning all off. As a data class with only val properties,
     * it is changed by copy(), and two states compare by value. The three geo fields are meant to
     * agree: a null geoOrigin goes with geoRegistered false and a geoFallbackReason. Nothing in
     * the class enforces that pairing, so every copy() must set them together.
     */
    data class UiState(
        val loading: Boolean = false,
        /** 预览形态:远 俯视(默认);GPS/点击定位后切到近 近景。 */
        val mode: PreviewMode = PreviewMode.FAR,
        val scene: Scene3D? = null,
        /** 当前给底部 3D 画布渲染的对象（会随过滤 / 深度 / 发光而变）。 */
        val renderItems: List<SceneItem> = emptyList(),
        /** 底部 3D 画布相机（受过渡作用）。 */
        val camera: PreviewCamera = PreviewCamera(),
        val visibleKinds: Set<SceneKind> = emptySet(),
        /** 可见介质集合；空 = 全显（不过滤）。 */
        val visibleMediums: Set<String> = emptySet(),
        /** 当前工区出现过的介质清单（给介质过滤面板渲染多选框）。 */
        val mediumOptions: List<String> = emptyList(),
        /** 当前深度过滤窗口（Z 高程，米）；null = 未设。 */
        val depthRangeM: ClosedRange<Double>? = null,
        /** 同桩号管沟竖向展开（视觉错开、标签不收敛）。 */
        val trenchSpread: Boolean = false,
        val selected: PickHit? = null,
        /** 选中管线的弹窗元数据（尺寸/管位/坡度 等）。 */
        val selectedMeta: String? = null,
        val transition: CameraTransition? = null,
        val areas: List<AreaOption> = emptyList(),
        val selectedAreaId: String? = null,
        /** 管点搜索结果。 */
        val searchPoints: List<PointCandidate> = emptyList(),
        /** 当前功能菜单。 */
        val menu: RouteMenu = RouteMenu(),
        val renderConfig: PreviewRenderConfig = PreviewRenderConfig(),
        /** 连续管段拓扑 + 发光高亮（默认关闭，传统按段渲染）。 */
        val chainDisplay: Boolean = false,
        /** 渲染模式（默认多边形级 Polygon）。 */
        val pipeRenderMode: PipeRenderMode = PipeRenderMode.POLYGON,
        /** 按回路染色。 */
        val colorByLine: Boolean = false,
        /** 按电压等级染色。 */
        val colorByVoltage: Boolean = false,
        /** 选中即自动弹窗（默认关）。 */
        val autoPopup: Boolean = false,
        /** GPS 是否暂停追踪。 */
        val pinned: Boolean = false,
        /** GPS 邻近提示。 */
        val nearby: ProximityNotice? = null,
        /** 当前位置说明（例如室内降级提示）。 */
        val positionNote: String = "",
        /** 是否展开报审链路明细（默认关闭，仅保留徽标）。 */
        val showHistory: Boolean = false,
        /** 当前管段的报审链路记录。 */
        val history: List<HistoryRecord> = emptyList(),
        /** 右上徽标：审核/定位状态。 */
        val badge: String = "",
        val message: String? = null,
        /** 本地→WGS84 投影原点；null = 未地理锚定（原点归零降级）。 */
        val geoOrigin: GeoOrigin? = null,
        /** 是否成功地理锚定（false 回退 [geoFallbackReason]）。 */
        val geoRegistered: Boolean = false,
        /** 未地理锚定的原因（供界面提示真状态）。 */
        val geoFallbackReason: String? = null,
        /** 预览视口相机拟合。 */
        val cameraFit: CameraFit? = null,
        /** 预览视口包围盒。 */
        val cameraBounds: SceneBounds? = null,
    )

}
