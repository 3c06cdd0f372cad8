/*
 * Keeps the editing state for a polyline draft in one UiState StateFlow and turns screen gestures
 * and RTK position fixes into draft operations. Every edit (drag, insert, extend, delete, undo,
 * redo, walk fit, endpoint reset) produces an Outcome<ModelingDraft> that goes through
 * applyDraftOutcome. On success that function installs the new draft and clears validation and
 * saved state. On failure it only stores an error message. Screen points are first mapped to whole
 * plan millimetres through the effective transform. Walk collection and endpoint sampling each run
 * one coroutine on workScope, and the walking and sampling fields keep a second one of either kind
 * from starting.
 */
package com.galvevan.feature.modeling

import android.util.Log
import androidx.lifecycle.ViewModel
import com.galvevan.core.common.Outcome
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.domain.geo.GeoCoordinate
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.ModelingDraft
import com.galvevan.core.domain.modeling.ModelingFit
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class ModelingViewModel(
    private val rtkSessionEngine: RtkSessionEngine?,
) : ViewModel() {
    /**
     * All state changes go through update with copy, so each collector sees a whole UiState
     * snapshot rather than a half-applied edit.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private fun logScene(message: String) {
        // runCatching means a throwing Log call cannot break the caller, including the walk
        // collector.
        runCatching { Log.i("ModelingScene", message) }
    }

    fun setMode(mode: ModelingMode) = _state.update { it.copy(mode = mode) }
    fun setTab(tab: ModelingTab) = _state.update { it.copy(tab = tab) }

    // ---- 顶点手柄 ----

    fun selectHandle(index: Int) {
        val d = _state.value.draft ?: return
        // An out-of-range index is ignored silently, with no error set.
        if (index !in 0 until d.pointCount) return
        // With 5 points, index 0 maps to START, 4 to END and 2 to INTERIOR. With a single point,
        // index 0 matches the first branch and maps to START.
        val target = when (index) {
            0 -> AddTarget.START
            d.pointCount - 1 -> AddTarget.END
            else -> AddTarget.INTERIOR
        }
        // Selecting a handle also retargets additions, so a later insertAtScreen extends from that
        // end or inserts in the middle.
        _state.update { it.copy(selectedIndex = index, addTarget = target, error = null) }
        refreshArOverlay()
    }

    fun clearHandleSelection() {
        _state.update { it.copy(selectedIndex = null) }
        refreshArOverlay()
    }

    fun toggleAddVertex() = _state.update { it.copy(addVertexArmed = !it.addVertexArmed, error = null) }

    fun setAddTarget(target: AddTarget) = _state.update { it.copy(addTarget = target, error = null) }

    /** 拖动手柄：屏幕坐标 → 平面毫米。 */
    fun dragHandle(index: Int, screenX: Double, screenY: Double) {
        val d = _state.value.draft ?: return
        // Without both a draft and a transform the drag is dropped.
        val t = effectiveTransform() ?: return
        val mm = screenToPlan(t, screenX, screenY)
        dragHandleToPlan(index, mm, d)
    }

    /** 拖动手柄：已知平面毫米。 */
    fun dragHandleToPlan(index: Int, pointMm: PlanPoint) {
        val d = _state.value.draft ?: return
        dragHandleToPlan(index, pointMm, d)
    }

    private fun dragHandleToPlan(index: Int, pointMm: PlanPoint, d: ModelingDraft) {
        if (index !in 0 until d.pointCount) return
        // Endpoints go through resetEndpoints and only interior vertices through moveVertex.
        val isEndpoint = index == 0 || index == d.pointCount - 1
        val outcome = when {
            index == 0 -> d.resetEndpoints(start = pointMm)
            index == d.pointCount - 1 -> d.resetEndpoints(end = pointMm)
            else -> d.moveVertex(index, pointMm)
        }
        if (isEndpoint) {
            // The notice is set before the outcome is applied, so it stays true even when the
            // endpoint reset fails.
            _state.update { it.copy(endpointDragNotice = true) }
        }
        applyDraftOutcome(outcome, "该手柄不可移动")
    }

    /** 按当前追加目标：中段插点 / 首尾延伸。 */
    fun insertAtScreen(screenX: Double, screenY: Double) {
        when (_state.value.addTarget) {
            AddTarget.INTERIOR -> insertVertexAtScreen(screenX, screenY)
            AddTarget.START -> extendEndpointAtScreen(Endpoint.START, screenX, screenY)
            AddTarget.END -> extendEndpointAtScreen(Endpoint.END, screenX, screenY)
        }
    }

    private fun insertVertexAtScreen(screenX: Double, screenY: Double) {
        val t = effectiveTransform() ?: return
        val mm = screenToPlan(t, screenX, screenY)
        insertVertexAtPlan(mm)
    }

    fun insertVertexAtPlan(pointMm: PlanPoint) {
        val d = _state.value.draft ?: return
        // The insert position comes from the current geometry. The draft then decides whether that
        // index is allowed.
        val idx = ModelingLogic.nearestInsertIndex(d.geometry, pointMm)
        applyDraftOutcome(d.insertVertex(idx, pointMm), "该位置不能插入顶点")
    }

    fun extendEndpointAtScreen(endpoint: Endpoint, screenX: Double, screenY: Double) {
        val d = _state.value.draft ?: return
        val t = effectiveTransform() ?: return
        val mm = screenToPlan(t, screenX, screenY)
        applyDraftOutcome(d.extendEndpoint(endpoint.toRef(), mm), "该位置不能延展端点")
    }

    fun deleteSelectedVertex() {
        val d = _state.value.draft ?: return
        val idx = _state.value.selectedIndex ?: return
        // With no selected handle nothing happens. The draft decides whether the index may be
        // removed.
        applyDraftOutcome(d.removeVertex(idx), "端点不可删除")
    }

    fun undo() {
        val d = _state.value.draft ?: return
        applyDraftOutcome(d.undo(), "无可撤销操作")
    }

    fun redo() {
        val d = _state.value.draft ?: return
        applyDraftOutcome(d.redo(), "无可重做操作")
    }

    /**
     * The fallback text is shown only when the failure reason carries no detail.
     */
    private fun applyDraftOutcome(outcome: Outcome<ModelingDraft>, fallback: String) {
        when (outcome) {
            is Outcome.Ok -> {
                // The selection is clamped to the new range. For example, index 4 with a new
                // 3-point draft becomes 2, and a draft with no points clamps to 0. Any edit also
                // drops validation results and the saved flag, so the draft must be validated
                // again.
                _state.update {
                    it.copy(
                        draft = outcome.value,
                        selectedIndex = it.selectedIndex?.coerceIn(0, (outcome.value.pointCount - 1).coerceAtLeast(0)),
                        validationIssues = emptyList(),
                        validated = false,
                        saved = false,
                        error = null,
                    )
                }
                // Both refreshes run after the state update, so they read the new draft.
                refreshScene(fit = false)
                refreshArOverlay()
            }
            is Outcome.Failure -> _state.update { it.copy(error = outcome.reason.detail ?: fallback) }
        }
    }

    /**
     * Rounds to the nearest millimetre (1234.5 becomes 1235) and fixes the third coordinate at 0.
     */
    private fun screenToPlan(t: PlanViewTransform, screenX: Double, screenY: Double) = PlanPoint(
        Math.round(t.planX(screenX)),
        Math.round(t.planY(screenY)),
        0L,
    )

    // ---- 走点采集与拟合 ----

    fun setControlPointSpacing(minSpacingM: Double) = _state.update {
        it.copy(controlConfig = it.controlConfig.copy(minSpacingM = minSpacingM))
    }

    fun setTurnAngle(turnAngleDeg: Double) = _state.update {
        it.copy(controlConfig = it.controlConfig.copy(turnAngleDeg = turnAngleDeg))
    }

    fun setFitTolerance(toleranceM: Double) = _state.update { it.copy(fitToleranceM = toleranceM) }

    /**
     * The coroutine appends to walkPoints and stopWalk copies and clears it. _walkTrail mirrors it
     * for display.
     */
    private var walkJob: Job? = null
    private val walkPoints = mutableListOf<PlanPoint>()

    // 采集中轨迹的独立状态流。
    private val _walkTrail = MutableStateFlow<List<PlanPoint>>(emptyList())

    /**
     * The call is ignored when there is no draft or a walk is already running.
     */
    fun startWalk() {
        if (_state.value.draft == null) return
        if (_state.value.walking) return
        val engine = rtkSessionEngine
        if (engine == null) {
            _state.update { it.copy(error = "RTK 会话未接入，无法走点采集") }
            return
        }
        walkPoints.clear()
        _walkTrail.value = emptyList()
        _state.update { it.copy(walking = true, error = "走点采集中：按控制点间距/拐点自动增点") }
        walkJob = workScope.launch {
            engine.observeSolutions().collect { sol ->
                logScene("walk pos fix=${sol.fixQuality} points=${walkPoints.size}")
                // A solution without a position is skipped after its log line.
                val position = sol.position ?: return@collect
                val pm = GeoCoordinate.toPlan(position)
                if (acceptControlPoint(pm)) {
                    walkPoints.add(pm)
                    // Publishes a copy so observers never hold the list that is still being
                    // appended to.
                    _walkTrail.value = walkPoints.toList()
                }
            }
        }
    }

    /**
     * 走点增点门闸：首点恒接受；其余交由 ModelingFit.shouldInsertControlPoint 按控制点配置判定。
     */
    private fun acceptControlPoint(p: PlanPoint): Boolean {
        val cfg = _state.value.controlConfig
        // The first point is always accepted. For later points the second-to-last point is passed
        // as prev, which is null while only one point exists.
        val last = walkPoints.lastOrNull() ?: return true
        val prev = walkPoints.dropLast(1).lastOrNull()
        return ModelingFit.shouldInsertControlPoint(last, p, cfg, prev)
    }

    private fun protectEndpoints(fitted: List<PlanPoint>, start: PlanPoint, end: PlanPoint): List<PlanPoint> {
        // If the fit has fewer than 2 points, the result is just the two endpoints.
        if (fitted.size < 2) return listOf(start, end)
        val out = fitted.toMutableList()
        // Fitted points [a, b, c, d] become [start, b, c, end], so the draft's current endpoints
        // survive the fit.
        out[0] = start
        out[out.lastIndex] = end
        return out
    }

    fun stopWalk() {
        if (!_state.value.walking) return
        // Collection is stopped before the buffer is copied and cleared.
        walkJob?.cancel()
        walkJob = null
        val raw = walkPoints.toList()
        walkPoints.clear()
        _walkTrail.value = emptyList()
        val d = _state.value.draft
        _state.update { it.copy(walking = false) }
        // When fewer than 2 points were collected, walking is already off, the draft is unchanged
        // and only an error is shown.
        if (d == null || raw.size < 2) {
            _state.update { it.copy(error = "走点采集点不足，未生成折线") }
            return
        }
        // The tolerance is read when the walk stops, not when it starts.
        val fitted = ModelingFit.fitPolyline(raw, _state.value.fitToleranceM)
        // 拟合结果替换几何，首尾端点保持原位。
        applyDraftOutcome(
            d.setGeometry(protectEndpoints(fitted, d.geometry.first(), d.geometry.last())),
            "拟合结果不能替换几何",
        )
    }

    // ---- 端点采样 ----

    private var samplingJob: Job? = null

    /**
     * 启动端点采样。
     * @param action 采样动作，默认 RESET（重置该端点）。
     */
    fun startSampling(endpoint: Endpoint, action: SamplingAction = SamplingAction.RESET) {
        // Only one sampling runs at a time; the sampling field is the guard.
        if (_state.value.sampling != null) return
        val engine = rtkSessionEngine
        if (engine == null) {
            _state.update { it.copy(error = "RTK 会话未接入") }
            return
        }
        // Marks which endpoint is being sampled and discards any earlier pending append.
        _state.update { it.copy(sampling = endpoint, samplingAction = action, pendingAppend = null, error = null) }
        samplingJob = workScope.launch {
            // Waits for the first solution that has a position and then stops observing. The elvis
            // operator only satisfies nullability.
            val position = engine.observeSolutions().first { it.position != null }.position ?: return@launch
            val sampled = GeoCoordinate.toPlan(position)
            // RESET applies to the draft at once. Any other action is stored as a PendingAppend
            // for a later step.
            if (action == SamplingAction.RESET) {
                val d = _state.value.draft
                // Sampling is cleared before the reset is applied, so a new sampling can start
                // even if the reset fails.
                _state.update { it.copy(sampling = null) }
                if (d != null) {
                    val o: Outcome<ModelingDraft> =
                        if (endpoint == Endpoint.START) d.resetEndpoints(start = sampled)
                        else d.resetEndpoints(end = sampled)
                    applyDraftOutcome(o, "修端失败")
                }
            } else {
                _state.update {
                    it.copy(pendingAppend = PendingAppend(endpoint, action, sampled), sampling = null)
                }
            }
        }
    }

}
