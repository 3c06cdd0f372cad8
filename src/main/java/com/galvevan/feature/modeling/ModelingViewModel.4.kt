/*
 * Keeps the modeling screen's UI state in one StateFlow and switches it between plan, 3D scene and
 * AR views. It also moves a 3D preview camera in response to gestures, and builds the scene from
 * base asset items plus an overlay made from the current draft. loadSceneBase reads, parses and
 * builds the base in the background, then stores the items and geo origin in fields. refreshScene
 * reads those fields, so the scene holds only the draft overlay until a load has finished.
 * sceneAspect is set by viewport changes and read by every camera fit.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.common.Outcome
import com.galvevan.core.common.valueOrNull
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.scene3d.ElevationModel
import com.galvevan.core.domain.scene3d.ElevationModelParser
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneDataset
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.mergeEditedGeometry
import com.galvevan.core.gl.PreviewCameraController
import com.galvevan.core.domain.exchange.PipelineExchangeV2Parser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ModelingViewModel(
    private val pipelineRepository: PipelineRepository,
    // 3D 基座资产 JSON 读取器；null → 仅保留当前草图。
    private val geoAssetReader: (suspend () -> String)?,
    // 可选高程资产读取器。
    private val elevationAssetReader: (suspend () -> String)? = null,
) : ViewModel() {

    /**
     * The only holder of UI state; every change goes through update with copy, so readers always
     * see a whole UiState.
     */
    private val _state = MutableStateFlow(UiState())

    private val scope: CoroutineScope = viewModelScope

    // 3D 场景相机（PreviewCamera + PreviewCameraController）。
    private val sceneController = PreviewCameraController(DEFAULT_SCENE_CAMERA)
    /**
     * Width divided by height of the scene canvas, e.g. 1080×1920 gives 0.5625; it stays 1.0 until
     * a valid viewport is reported.
     */
    private var sceneAspect = 1.0
    // 基座 3D 项；尚未载入时为空（仅草图覆盖）。
    private var baseSceneItems: List<SceneItem> = emptyList()
    // 基座场景的地理原点。
    private var sceneGeoOrigin: GeoOrigin? = null

    /** 切换视图模式；从 AR 回到平面图时暂停 AR 会话。 */
    fun setViewMode(mode: ModelingViewMode) {
        // Returning early on the same mode avoids refitting the scene or pausing AR again.
        if (_state.value.viewMode == mode) return
        // This is read before the update, because afterwards viewMode already holds the new mode.
        val wasAr = _state.value.viewMode == ModelingViewMode.AR
        _state.update { it.copy(viewMode = mode) }
        when (mode) {
            // 切往 3D 时刷新场景并适配相机。
            ModelingViewMode.SCENE -> refreshScene(fit = true)
            // The AR session is paused only on a direct move from AR to PLAN; going from AR to
            // SCENE leaves it alone.
            ModelingViewMode.PLAN -> if (wasAr) pauseArSession()
            ModelingViewMode.AR -> refreshArOverlay()
        }
    }

    /** 场景画布视口（宽/高）变更 → 设宽高比；仅 SCENE 模式下重新适配。 */
    fun onSceneViewportChanged(width: Int, height: Int) {
        // A zero or negative size is ignored, which avoids dividing by zero and keeps the previous
        // aspect.
        if (width <= 0 || height <= 0) return
        sceneAspect = width.toDouble() / height.toDouble()
        // In other modes the new aspect is only stored, to be used by the next fit.
        if (_state.value.viewMode == ModelingViewMode.SCENE) sceneFit()
    }

    // ---- 3D 场景相机 ----

    /** 依场景包围盒适配相机。 */
    fun sceneFit() {
        // Does nothing until refreshScene has produced bounds.
        val bounds = _state.value.sceneBounds ?: return
        // The fit starts from the camera held in state and pushes the result into the controller
        // that the gestures then move.
        sceneController.set(_state.value.sceneCamera.fit(bounds, sceneAspect))
    }

    /** 手势：旋转（dxPx/dyPx 屏幕像素位移）。 */
    fun onSceneRotate(dxPx: Double, dyPx: Double): PreviewCamera {
        // The gesture methods return the controller's updated camera for rendering; they do not
        // write to _state.
        return sceneController.rotate(dxPx, dyPx)
    }

    /** 手势：捏合缩放。 */
    fun onSceneZoom(factor: Double): PreviewCamera {
        return sceneController.zoom(factor)
    }

    /** 手势：平移（dxPx/dyPx 屏幕像素，viewportW/H 视口尺寸）。 */
    fun onScenePan(dxPx: Double, dyPx: Double, viewportW: Double, viewportH: Double): PreviewCamera {
        return sceneController.pan(dxPx, dyPx, viewportW, viewportH)
    }

    // ---- 3D 场景：基座 + 草图覆盖 ----

    /**
     * 基座 3D 项 + 当前草图覆盖 → 归一到本地坐标后合并，更新场景项与包围盒；
     * [fit] 为真时重新适配相机。
     */
    private fun refreshScene(fit: Boolean) {
        val draft = _state.value.draft
        val overlay = if (draft != null) {
            // Takes the first base TUBE item whose segmentName matches the current segment; it is
            // null before the base loads or when no item matches.
            val basePoints = baseSceneItems.firstOrNull { it.kind == SceneKind.TUBE && it.meta?.segmentName == _state.value.segmentName }?.points
            ModelingScene.build(
                geometry = draft.geometry,
                junctions = _state.value.junctions,
                burialDepthMm = _state.value.segment?.burialDepthMm?.toLong(),
                diameterMm = _state.value.segment?.diameterMm,
                geoOrigin = sceneGeoOrigin,
                modelPoints = basePoints,
            )
        } else ModelingScene.Overlay(emptyList(), null)
        val geo = sceneGeoOrigin
        val rawCombined = baseSceneItems + overlay.items
        // These bounds are taken from items that are not yet normalized and are used only in the
        // log line.
        val rawBounds = if (rawCombined.isNotEmpty()) ModelingScene.boundsOf(rawCombined) else null
        // Both inputs are normalized with the same origin, so they share one frame before merging.
        val merged = mergeModelingScene(
            baseSceneItems = normalizeModelingSceneToLocal(baseSceneItems, geo),
            overlay = overlay.copy(items = normalizeModelingSceneToLocal(overlay.items, geo)),
        )
        logScene("modeling scene merge: items=${merged.items.size} origin=$geo rawBounds=$rawBounds mergedBounds=${merged.bounds}")
        _state.update { it.copy(sceneItems = merged.items, sceneBounds = merged.bounds) }
        // The fit runs after the state update, so sceneFit reads the new bounds.
        if (fit) sceneFit()
    }

    /**
     * 后台载入 3D 基座：读取并解析交换文件，合入已编辑的段，可选叠加高程后构建地理场景；
     * 任一步失败则仅保留草图。
     */
    private fun loadSceneBase() {
        val reader = geoAssetReader
        if (reader == null) {
            logScene("modeling scene: fallback=draft-only reason=no-asset-reader")
            // Without a reader the scene stays draft-only and the reason is shown to the user.
            _state.update { it.copy(message = "3D 基座不可用：未注入资产读取器") }
            return
        }
        workScope.launch {
            // The read runs on IO, and a failure sets a message and stops the load.
            val text = runCatching { withContext(Dispatchers.IO) { reader() } }.getOrElse { error ->
                logScene("modeling scene: fallback=draft-only reason=read failed: ${error.message}")
                _state.update { it.copy(message = "3D 基座不可用：读取资产失败 ${error.message}") }
                return@launch
            }
            val exchange = when (val parsed = PipelineExchangeV2Parser().parse(text)) {
                is Outcome.Ok -> parsed.value
                is Outcome.Failure -> {
                    // A parse failure is only logged and does not set a user message.
                    logScene("modeling scene: fallback=draft-only reason=parse ${parsed.reason.code}")
                    return@launch
                }
            }
            // If the repository fails, there are treated as being no edited segments, so the base
            // still loads unedited.
            val edited = runCatching { pipelineRepository.allSegments() }.getOrElse { emptyList() }
            val dataset = SceneDataset.from(exchange)
            val merge = mergeEditedGeometry(dataset.segments, edited)
            // A failure to read or parse elevation gives null, and the scene is built without
            // terrain.
            val elevation: ElevationModel? = elevationAssetReader?.let { readElevation ->
                runCatching { readElevation() }.getOrNull()?.let { ElevationModelParser().parse(it).valueOrNull() }
            }
            val scene = runCatching {
                withContext(Dispatchers.Default) {
                    // The scene is built on the Default dispatcher, which keeps the computation
                    // off the main thread.
                    buildGeoScene(dataset, merge, elevation)
                }
            }.getOrElse { error ->
                logScene("modeling scene: fallback=draft-only reason=build failed: ${error.message}")
                return@launch
            }
            // The fields are assigned only after a successful build, so a failed load leaves the
            // previous base unchanged.
            baseSceneItems = scene.scene.items
            sceneGeoOrigin = scene.origin
            _state.update { it.copy(sceneOrigin = scene.origin) }
            logScene("modeling scene: asset=${baseSceneItems.size} replaced=${merge.replaced} geo=${scene.isGeo} terrain=${scene.terrainBoundsM != null}")
            _state.update {
                it.copy(
                    message = "3D 基座：${baseSceneItems.size} 件 / 替换 ${merge.replaced} 段 / geo=${scene.isGeo} / terrain=${scene.terrainBoundsM != null}",
                )
            }
            // The camera is refitted only if the SCENE view is showing when the load finishes.
            refreshScene(fit = _state.value.viewMode == ModelingViewMode.SCENE)
        }
    }

    companion object {
        /**
         * The starting camera, used until the first fit replaces it.
         */
        val DEFAULT_SCENE_CAMERA: PreviewCamera = PreviewCamera.topDown(1.0, 1.0)
    }
}
