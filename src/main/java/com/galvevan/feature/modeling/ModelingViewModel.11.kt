/*
 * Keeps the modeling screen's UI state in one StateFlow and changes it only through copy-based
 * `update` calls. Connecting a draft endpoint to another segment happens in two phases.
 * requestConnect first checks the current state synchronously. It then loads the target segment in
 * a coroutine, measures the gap, and either connects at once or stores a PendingConnect for
 * confirmConnect or cancelConnect to resolve. Branch outcomes go into the active branch's working
 * draft, and snap candidates and branch stubs are built from plan coordinates in millimetres.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.BranchingLogic
import com.galvevan.core.domain.modeling.ModelingDraft
import com.galvevan.core.domain.modeling.SnapCandidate
import com.galvevan.core.domain.modeling.SnapKind
import kotlin.math.hypot
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ModelingViewModel(
    private val pipelineRepository: PipelineRepository,
    private val scope: CoroutineScope?,
) : ViewModel() {

    /**
     * Every write goes through `update`, an atomic read-modify-write, so state changes from
     * coroutines and UI calls do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private fun applyBranchOutcome(outcome: Outcome<ModelingDraft>, fallbackError: String) {
        // On success only the branch's working draft is replaced and the error is cleared; if no
        // branch is active, the state stays the same and the result is dropped. On failure the
        // reason's detail is used, falling back to fallbackError.
        when (outcome) {
            is Outcome.Ok ->                 _state.update { ui ->
                ui.branch?.let { target ->
                    ui.copy(
                        branch = target.copy(working = outcome.value),
                        error = null,
                    )
                } ?: ui
            }

            is Outcome.Failure ->                 _state.update {
                it.copy(error = outcome.reason.detail ?: fallbackError)
            }
        }
    }

    /** 节点候选在前，其后是以 "v<下标>" 命名的折线顶点候选；节点缺少高程时按 0 处理。 */
    private fun buildSnapCandidates(nodes: List<PipelineNode>, targetPolyline: List<PlanPoint>): List<SnapCandidate> {
        // Capacity is set up front to the node count plus the vertex count, which is exactly how
        // many candidates are added.
        val result = ArrayList<SnapCandidate>(nodes.size + targetPolyline.size)

        for (node in nodes) {
            result.add(
                SnapCandidate(
                    id = node.id,
                    point = PlanPoint(
                        xMm = node.planXmm,
                        yMm = node.planYmm,
                        altMm = (node.elevationMm ?: 0).toLong(),
                    ),
                    kind = SnapKind.NODE,
                ),
            )
        }

        targetPolyline.forEachIndexed { index, point ->
            result.add(
                SnapCandidate(
                    id = "v$index",
                    point = point,
                    kind = SnapKind.VERTEX,
                ),
            )
        }

        return result
    }

    /**
     * Returns a point 1000 mm from start along the local direction of geometry at index, keeping
     * start's altitude. For example, an interior index with prev (0,0) and next (3000,4000) gives
     * a direction of length 5000, so the stub is start + (600,800).
     */
    private fun branchStub(
        start: PlanPoint,
        geometry: List<PlanPoint>,
        index: Int,
    ): PlanPoint {
        val dx: Double
        val dy: Double
        when {
            // At the first vertex the direction runs from start to the second point; with no
            // second point it defaults to +x.
            index <= 0 -> {
                val second = geometry.getOrNull(1)
                dx = ((second?.xMm ?: (start.xMm + 1)) - start.xMm).toDouble()
                dy = ((second?.yMm ?: start.yMm) - start.yMm).toDouble()
            }

            // Interior vertices use the chord from prev to next, which needs index ≥ 1 and index <
            // size-1.
            index < geometry.size - 1 -> {
                val prev = geometry[index - 1]
                val next = geometry[index + 1]
                dx = (next.xMm - prev.xMm).toDouble()
                dy = (next.yMm - prev.yMm).toDouble()
            }

            else -> {
                val beforeEnd = geometry.getOrNull(geometry.size - 2)
                dx = (start.xMm - (beforeEnd?.xMm ?: (start.xMm - 1))).toDouble()
                dy = (start.yMm - (beforeEnd?.yMm ?: start.yMm)).toDouble()
            }
        }
        val length = hypot(dx, dy)
        // A zero-length direction, such as coincident points, falls back to a stub 1000 mm along
        // +x.
        if (length <= 0.0) {
            return PlanPoint(start.xMm + 1000L, start.yMm, start.altMm)
        }
        val metres = 1000.0
        return PlanPoint(
            xMm = start.xMm + (dx / length * metres).roundToLong(),
            yMm = start.yMm + (dy / length * metres).roundToLong(),
            altMm = start.altMm,
        )
    }

    /**
 * 请求把当前草稿的活动端点连接到目标段的目标端点。 目标端点坐标取自目标段已存的几何；若距离 &gt; 5 m
 * 先弹确认。
 */
    fun requestConnect(
        currentEndpoint: Endpoint,
        targetSegmentId: String,
        targetEndpoint: Endpoint,
    ) {
        val ui = state.value
        val source = ui.segment ?: return
        // Connecting is refused while a branch is being created.
        if (ui.branch != null) {
            _state.update { it.copy(error = "请先完成或取消新建分支，再连线") }
            return
        }
        if (targetSegmentId == source.id) {
            _state.update { it.copy(error = "不能连接到当前段自身") }
            return
        }
        val targetOption = ui.segments.firstOrNull { it.id == targetSegmentId } ?: run {
            _state.update { it.copy(error = "未找到目标段，请先在列表中选中") }
            return
        }
        // With no draft the request returns without an error message.
        val draftUi = ui.draft ?: return
        val currentPoint = when (currentEndpoint) {
            Endpoint.START -> draftUi.startPoint()
            Endpoint.END -> draftUi.endPoint()
            else -> draftUi.endPoint()
        }
        getWorkScope().launch {
            // An exception from the repository is treated the same as a missing segment.
            val target = runCatching { pipelineRepository.segmentById(targetSegmentId) }.getOrNull()
            if (target == null) {
                _state.update { it.copy(error = "未找到目标段「${targetOption.name}」") }
                return@launch
            }
            val polyline = ModelingLogic.rowsToPoints(target.planPolyline)
            // A segment needs at least two points before it has distinct endpoints to connect to.
            if (polyline.size < 2) {
                _state.update { it.copy(error = "目标段几何不足，无法连线") }
                return@launch
            }
            val targetPoint = when (targetEndpoint) {
                Endpoint.START -> polyline.first()
                Endpoint.END -> polyline.last()
                else -> polyline.last()
            }
            // A gap of exactly 5.0 connects directly; anything larger, such as 5.01, is stored as
            // pending instead.
            val gap = BranchingLogic.connectDistanceM(currentPoint, targetPoint)
            // 超过 5 m 时不直接连线，先挂起等待用户确认
            if (gap > 5.0) {
                _state.update {
                    it.copy(
                        pendingConnect = PendingConnect(
                            currentEndpoint = currentEndpoint,
                            targetSegmentId = targetSegmentId,
                            targetSegmentName = targetOption.name,
                            targetEndpoint = targetEndpoint,
                            gapMeters = gap,
                            thresholdMeters = 5.0,
                        ),
                    )
                }
                return@launch
            }
            doConnect(currentEndpoint, targetSegmentId, targetEndpoint)
        }
    }

    /** 距离超阈值后用户确认连线；把 [pendingConnect] 交给 [doConnect]。 */
    fun confirmConnect() {
        val pending = state.value.pendingConnect ?: return
        // Pending is cleared before launching, so a repeated confirm tap finds null and returns
        // early.
        _state.update { it.copy(pendingConnect = null) }
        getWorkScope().launch {
            doConnect(pending.currentEndpoint, pending.targetSegmentId, pending.targetEndpoint)
        }
    }

    /** 取消超阈值连线：保持草稿不变。 */
    fun cancelConnect() {
        // Only the pending request is dropped; nothing was connected, so the draft needs no
        // rollback.
        _state.update { it.copy(pendingConnect = null) }
    }
}
