/*
 * Keeps the modeling screen's whole state in one StateFlow and turns an edited draft pipeline
 * geometry into a saved revision, while driving an optional AR runtime. submit reads one state
 * snapshot, stops early for unchanged geometry or blocking validation issues, then in a coroutine
 * saves the segment, appends a change record and re-clamps junction chainages, reporting the
 * outcome through message. The AR methods do nothing without a runtime and use arSessionStarted to
 * keep resume and pause in step. Rotation and reset edit arPlacement, and ground taps are passed
 * to the runtime as screen coordinates.
 */
package com.galvevan.feature.modeling

import android.opengl.GLSurfaceView
import androidx.lifecycle.ViewModel
import com.galvevan.core.ar.api.ArRuntime
import com.galvevan.core.common.math.Vec2
import com.galvevan.core.domain.contract.ChangeLogRepository
import com.galvevan.core.domain.contract.JunctionRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.GeometrySource
import com.galvevan.core.domain.modeling.ArEditMode
import com.galvevan.core.domain.modeling.GeometryChangePayload
import com.galvevan.core.domain.modeling.ModelingValidationConfig
import com.galvevan.core.domain.modeling.ModelingValidator
import com.galvevan.core.domain.preview.PreviewCamera
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 建模端 ViewModel：草稿编辑、校验提交与 AR 叠加。
 *
 * [submit] 过阻断校验 → 保存几何 + 写变更记录 + 更新关联井点。
 */
class ModelingViewModel(
    internal val pipelineRepository: PipelineRepository,
    internal val junctionRepository: JunctionRepository,
    internal val changeLogRepository: ChangeLogRepository,
    /** AR 运行时；null = 未装 AR。 */
    private val arRuntime: ArRuntime? = null,
    private val clock: () -> Long,
    internal val idFactory: () -> String,
    private val scope: CoroutineScope? = null,
) : ViewModel() {

    /**
     * Every method changes state by copying this value with update, and state exposes it read-only
     * to observers.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    companion object {
        val DEFAULT_SCENE_CAMERA: PreviewCamera = PreviewCamera()
    }

    /**
     * 提交草稿：几何未变化或存在阻断项时仅提示；否则保存几何、写入变更记录，
     * 并把关联井点的里程夹到新管长内。
     */
    fun submit() {
        // The launched coroutine also uses this snapshot, so the junctions and the manual-edit
        // flag are those seen at call time.
        val s = _state.value
        // With no draft or no segment loaded, submit returns silently and sets no message.
        val draft = s.draft ?: return
        val segment = s.segment ?: return
        if (ModelingLogic.isGeometryUnchanged(segment, draft.geometry)) {
            _state.update { it.copy(message = "几何未变化，无需提交") }
            return
        }
        // Checks the edited geometry against the draft's original; burial depth is passed as a
        // Long, or null when the segment has none.
        val issues = ModelingValidator.validate(
            draft.original,
            draft.geometry,
            ModelingValidationConfig(),
            segment.burialDepthMm?.toLong(),
            s.junctions,
        )
        // Any error-level issue switches to the VALIDATE tab, shows the issues and writes nothing.
        if (ModelingValidator.hasError(issues)) {
            _state.update {
                it.copy(
                    tab = ModelingTab.VALIDATE,
                    validationIssues = issues,
                    submitBlocked = true,
                    message = "存在阻断项，无法提交",
                )
            }
            return
        }
        // The writes run asynchronously, so submit returns before the save finishes.
        getWorkScope().launch {
            val now = clock()
            // One clock reading stamps both correctedAt and updatedAt, and the revision goes up by
            // one, for example from 3 to 4.
            val saved = segment.copy(
                geometry = ModelingLogic.pointsToRows(draft.geometry),
                geometrySource = GeometrySource.CORRECTED,
                revision = segment.revision + 1,
                correctedAt = now,
                updatedAt = now,
            )
            // 手动改端点时不沿用草稿的定位质量信息
            val manual = s.manualEndpointEdit
            // An exception from any write skips the writes after it and goes to onFailure instead
            // of the success update.
            runCatching {
                pipelineRepository.upsertSegmentGeometry(saved)
                // The first payload is built from null to the original geometry and the second
                // from the original to the edited one. For a manual endpoint edit, the quality
                // fields become MANUAL and nulls.
                changeLogRepository.insert(
                    GeometryChangeRecord(
                        idFactory(),
                        segment.areaId,
                        segment.id,
                        ModelingLogic.inferOperation(draft.original, draft.geometry),
                        GeometryChangePayload.builder(null, draft.original),
                        GeometryChangePayload.builder(draft.original, draft.geometry),
                        if (manual) "MANUAL" else draft.rtkTier,
                        if (manual) null else draft.hdop,
                        if (manual) null else draft.satellites,
                        if (manual) null else draft.calibrationRef,
                        null,
                        createdAt = now,
                        syncState = "LOCAL",
                    )
                )
                if (s.junctions.isNotEmpty()) {
                    // Length is converted from millimetres to metres, for example 12500 mm becomes
                    // 12.5 m, and each junction's chainage is clamped to it.
                    val lengthM = ModelingLogic.polylineLengthMm(draft.geometry) / 1000.0
                    for (junction in s.junctions) {
                        junctionRepository.upsert(
                            junction.copy(
                                chainageM = ModelingLogic.clampChainage(junction.chainageM, lengthM),
                                updatedAt = now,
                            )
                        )
                    }
                }
            }.onSuccess {
                // Reloads the change list so the history includes the record just written.
                val changes = loadChanges(segment.id)
                _state.update {
                    it.copy(
                        segment = saved,
                        draft = draft.markSaved(),
                        validationIssues = emptyList(),
                        submitBlocked = false,
                        changes = changes,
                        submitConfirmVisible = false,
                        discardConfirmVisible = false,
                        message = "已提交：几何已落库并写入变更记录",
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(message = "提交失败：" + (e.message ?: "未知错误")) }
            }
        }
    }

    /** 启动 AR 会话；未装 AR 或已启动时忽略。 */
    fun startArSession() {
        val runtime = arRuntime ?: return
        if (_state.value.arSessionStarted) return
        // The started flag is set only after resume returns inside the coroutine.
        getWorkScope().launch {
            runtime.resume()
            _state.update { it.copy(arSessionStarted = true) }
        }
    }

    /** 暂停 AR 会话并清除叠加。 */
    fun pauseArSession() {
        val runtime = arRuntime ?: return
        if (!_state.value.arSessionStarted) return
        // Runs on the caller's thread: pause, then clear the overlay, then drop the anchors from
        // state.
        runtime.pause()
        runtime.clearOverlay()
        _state.update { it.copy(arSessionStarted = false, arAnchors = emptyList()) }
    }

    /** 销毁 AR 会话。 */
    fun destroyArSession() {
        val runtime = arRuntime ?: return
        // Destroy runs in the work scope and leaves arSessionStarted unchanged.
        getWorkScope().launch { runtime.destroy() }
    }

    /** AR 渲染器（未装 AR = null）。 */
    fun createArRenderer(rotationProvider: () -> Int): GLSurfaceView.Renderer? = arRuntime?.createGlRenderer(rotationProvider)

    /** 切换 AR 编辑模式（SELECT/MOVE/ADD）。 */
    fun setArEditMode(mode: ArEditMode) {
        // Each mode change replaces the current message with that mode's hint.
        _state.update { it.copy(arEditMode = mode, message = arModeHint(mode)) }
    }

    /** AR 模式的引导提示。 */
    private fun arModeHint(mode: ArEditMode): String = when (mode) {
        ArEditMode.SELECT -> "AR·选中：点按地面附近控制点"
        ArEditMode.MOVE -> "AR·移动：先选中控制点，再点按目标位置"
        ArEditMode.ADD -> "AR·新增：点按地面落一个新控制点"
    }

    /** 调整 AR 对位的偏航角。 */
    fun rotateAr(deltaDeg: Double) {
        // Rotation is ignored until a placement exists. For example, a yaw of 350 plus 20 becomes
        // 10.
        val placement = _state.value.arPlacement ?: return
        _state.update {
            it.copy(arPlacement = placement.copy(yawDeg = normalizeDeg(placement.yawDeg + deltaDeg)))
        }
        refreshArOverlay()
    }

    /** 重置对位，等待点按地面重新对齐。 */
    fun resetArPlacement() {
        // Clearing the placement leaves alignment to be rebuilt by the next ground tap, as the
        // message asks.
        arRuntime?.clearOverlay()
        _state.update {
            it.copy(
                arPlacement = null,
                arAnchors = emptyList(),
                message = "AR：点按地面重新建立段起点对齐",
            )
        }
    }

    /** 把角度归一到 [0, 360)；非有限值归零。 */
    private fun normalizeDeg(value: Double): Double =
        if (value.isFinite()) (value % 360.0 + 360.0) % 360.0 else 0.0

    /** 点按地面：请求 [ArRuntime] 在该屏幕位置落位。 */
    fun onArGroundTap(
        screenX: Double,
        screenY: Double,
    ) {
        // Coordinates are narrowed to Float; any placement result comes through the runtime, not
        // as a return value.
        arRuntime?.requestPlacement(Vec2(screenX.toFloat(), screenY.toFloat()))
    }
}
