/*
 * Holds the preview screen's state in one StateFlow and turns user actions into state changes and
 * camera updates. Demo import runs in viewModelScope: it reads the asset, hands the text to the
 * import use case, and on success passes a count summary to refresh. Reader and import failures
 * clear isWorking and set a message instead. Fits and gestures all drive a single
 * PreviewCameraController, and each clears cameraOverride first. The last measured viewport aspect
 * is kept, so later fits reuse it.
 */
package com.galvevan.feature.pipeline.preview

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.preview.PickHit
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.preview.scaledVertically
import com.galvevan.core.domain.scene3d.CameraFit
import com.galvevan.core.domain.scene3d.Scene3D
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.usecase.ImportPipelineExchangeUseCase
import com.galvevan.core.gl.PreviewCameraController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

class PreviewViewModel(
    private val importUseCase: ImportPipelineExchangeUseCase,
    private val demoAssetReader: suspend () -> String,
) : ViewModel() {
    private val controller = PreviewCameraController()
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Defaults to 4:3 until onViewportChanged reports a real size; for example, 1200x900 gives the
     * same 1.333.
     */
    private var viewportAspect: Double = 4.0 / 3.0
    private var viewportKnown: Boolean = false
    /**
     * Keyed by segment name, each pair holding the two endpoint node names, where the second may
     * be null; while empty, endpointNames always returns (null, null).
     */
    private var segmentEndpointNames: Map<String, Pair<String, String?>> = emptyMap()

    /** 管段两端的管点名；未知管段返回 (null, null)。 */
    fun endpointNames(segmentName: String?): Pair<String?, String?> =
        segmentName?.let { segmentEndpointNames[it] } ?: (null to null)

    fun selectArea(areaId: String) {
        // Choosing the area that is already selected returns early, so refresh is not run again
        // for it.
        if (areaId == _state.value.selectedAreaId) return
        _state.update {
            it.copy(
                selectedAreaId = areaId,
            )
        }
        refresh()
    }
    /** 导入内置演示数据，成功后刷新预览。 */
    fun importDemoData() {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    isWorking = true,
                )
            }
            // A throwing reader is caught here: isWorking is reset and the coroutine ends before
            // import is tried, so the busy flag cannot stay set.
            val demo = runCatching { demoAssetReader() }.getOrElse { error ->
                _state.update { it.copy(isWorking = false, message = "读取内置演示数据失败：${error.message}") }
                return@launch
            }
            // Only the failure branch clears isWorking here; on success the node and segment
            // counts go to refresh, for example as "导入完成：12 个管点、11 段管线".
            when (val result = importUseCase.import(demo)) {
                is Outcome.Ok -> refresh("导入完成：${result.value.nodeCount} 个管点、${result.value.segmentCount} 段管线")
                is Outcome.Failure -> _state.update {
                    it.copy(
                        isWorking = false,
                        message = "导入失败：${result.reason.code}" + (result.reason.detail?.let { detail -> "（$detail）" }.orEmpty()),
                    )
                }
            }
        }
    }
    fun onViewportChanged(width: Int, height: Int) {
        // Zero or negative sizes, as can occur before layout, are ignored, so the stored aspect
        // never comes from a division by zero.
        if (width <= 0 || height <= 0) return
        viewportAspect = width.toDouble() / height.toDouble()
        viewportKnown = true
        // A resize refits the camera only while a scene is loaded.
        if (_state.value.scene != null) fitAll(viewportAspect)
    }
    /** 按合并包围盒重置视角；包围盒缺失或非有限时回落到 cameraFit 或场景的稳健 fit。 */
    fun fitAll(aspect: Double = viewportAspect) {
        val scene = _state.value.scene ?: return
        // A passed aspect replaces the stored one, so later calls with the default argument reuse
        // it.
        viewportAspect = aspect
        val merged = _state.value.cameraBounds
        val vs = _state.value.renderConfig.verticalScale
        // The merged bounds are used only when their width and depth are finite, and only this
        // path applies the vertical scale. Otherwise the fit uses cameraFit, or
        // scene.robustCameraFit when that is null.
        val refit =
            if (merged != null && merged.widthM.isFinite() && merged.depthM.isFinite()) {
                _state.value.camera.fitFilled(merged, aspect, verticalScale = vs)
            } else {
                _state.value.camera.fit(_state.value.cameraFit ?: scene.robustCameraFit, aspect)
            }
        // The logged fill fraction is measured against the bounds scaled by the same vertical
        // scale the fit used.
        if (merged != null) {
            val rendered = merged.scaledVertically(vs)
            Log.i(
                "BasemapDiag",
                "camera fit: merged bbox fill=${
                    String.format(Locale.US, "%.3f", refit.screenFillFraction(rendered, aspect))
                } distance=${
                    String.format(Locale.US, "%.1f", refit.distanceM)
                }m verticalScale=${vs}",
            )
        }
        // Each camera change here clears cameraOverride before the controller is updated, the same
        // order the gesture handlers follow.
        _state.update { it.copy(cameraOverride = null) }
        controller.set(refit)
    }
    fun onRotate(dxPx: Double, dyPx: Double) {
        _state.update { it.copy(cameraOverride = null) }
        controller.rotate(dxPx, dyPx)
    }
    fun onZoom(factor: Double) {
        _state.update { it.copy(cameraOverride = null) }
        controller.zoom(factor)
    }
    fun onPan(dxPx: Double, dyPx: Double, viewportW: Double, viewportH: Double) {
        _state.update { it.copy(cameraOverride = null) }
        controller.pan(dxPx, dyPx, viewportW, viewportH)
    }
    /** 按元素 id 或管段名选中元素（调试用）；找不到元素或元素没有点时返回 false。 */
    fun selectItemByDebug(idOrSegment: String): Boolean {
        val current = _state.value
        // An exact id match wins, and segment names are tried only when no id matches; in both
        // cases the first match in renderItems order is taken.
        val item = current.renderItems.firstOrNull { it.id == idOrSegment }
            ?: current.renderItems.firstOrNull { it.meta?.segmentName == idOrSegment }
            ?: return false
        // The item's first point becomes the hit location, so an item with no points cannot be
        // selected this way.
        val span = item.points.firstOrNull() ?: return false
        val hit = PickHit(item.id, span, 0.0)
        _state.update {
            it.copy(
                selected = hit,
                selectedMeta = metaText(item),
                message = "调试选中 ${item.id}",
            )
        }
        return true
    }

    companion object

    /**
     * An immutable snapshot; every change goes through copy inside _state.update, so collectors
     * always receive a whole state.
     */
    data class UiState(
        val isWorking: Boolean = false,
        val scene: Scene3D? = null,
        val renderItems: List<SceneItem> = emptyList(),
        val selected: PickHit? = null,
        val selectedMeta: String? = null,
        val cameraOverride: PreviewCamera? = null,
        val camera: PreviewCamera = PreviewCamera(),
        val selectedAreaId: String? = null,
        val renderConfig: PreviewRenderConfig = PreviewRenderConfig(),
        /** 合并包围盒不可用时 fitAll 回落使用的 fit。 */
        val cameraFit: CameraFit? = null,
        val cameraBounds: SceneBounds? = null,
        val message: String? = null,
    )

}
