/*
 * Drives the workflow that grows a new branch segment off a selected point of the host segment
 * being drafted, and keeps all UI data in one `UiState` flow. `startBranchFromSelection` seeds a
 * `BranchState` holding a two-point `ModelingDraft`. The extend, undo and redo calls then feed new
 * draft outcomes through `applyBranchOutcome`. `cancelBranch` discards the branch, and
 * `submitBranch` writes the segment and its junction in one transaction. Every step needs
 * `state.branch` to be non-null, except the start step, which needs it to be null.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.TransactionRunner
import com.galvevan.core.domain.entity.GeometrySource
import com.galvevan.core.domain.entity.JunctionSource
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.exchange.EntityIds
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.BranchingLogic
import com.galvevan.core.domain.modeling.EndpointRef
import com.galvevan.core.domain.modeling.ModelingDraft
import com.galvevan.core.domain.modeling.SnapKind
import com.galvevan.core.domain.preview.PreviewCamera
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * `clock` gives one timestamp per submission. `idFactory` is called twice per submission, once for
 * the junction id and once for the command id, so it must return a distinct value on each call.
 */
class ModelingViewModel(
    private val transactionRunner: TransactionRunner,
    private val clock: () -> Long,
    private val idFactory: () -> String,
    private val scope: CoroutineScope?,
) : ViewModel() {
    /**
     * Methods read a snapshot through `value` to validate, then write through `update`, so the
     * state held in `it` at write time is what gets modified.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    companion object {
        val DEFAULT_SCENE_CAMERA: PreviewCamera = PreviewCamera()
    }

    /**
     * Does nothing without a host draft and segment, or while a branch is already open. A missing
     * or out-of-range selection only sets a message.
     */
    fun startBranchFromSelection() {
        val state = _state.value
        val draft = state.draft ?: return
        val segment = state.segment ?: return
        if (state.branch != null) return
        val idx = state.selectedIndex
        // With `pointCount` 4, indices 0 to 3 are accepted, and both null and 4 are rejected.
        if (idx == null || idx !in 0 until draft.pointCount) {
            _state.update { it.copy(message = "请先在画布选中宿主段上的一个点（端点或中间点）") }
            return
        }
        val original = draft.geometry[idx]
        // Candidates come from the known nodes and the host geometry. When nothing snaps, the
        // selected vertex itself becomes the branch start.
        val snap = BranchingLogic.snapToExisting(original, buildSnapCandidates(state.nodes, draft.geometry))
        val startPlan = snap?.candidate?.point ?: original
        // Only a snap to a node records a node id. A snap to a host vertex moves the start point
        // but leaves `snapNodeId` null.
        val snapNodeId = snap?.candidate?.takeIf { it.kind == SnapKind.NODE }?.id
        val snapNote = snap?.let {
            val candidate = it.candidate
            when (candidate.kind) {
                SnapKind.NODE -> "已吸附管点：${state.nodes.find { n -> n.id == candidate.id }?.name ?: candidate.id}"
                // A vertex candidate id such as "v3" is shown as "#3".
                SnapKind.VERTEX -> "已吸附宿主顶点 #${candidate.id.removePrefix("v")}"
            }
        }
        // The name is derived from the host name and must avoid every existing segment name. The
        // same name also feeds the draft's segment id.
        val baseName = BranchingLogic.defaultBranchName(segment.name, state.segments.map { it.name }.toSet())
        val stub = branchStub(startPlan, draft.geometry, idx)
        val outcome = ModelingDraft.of(EntityIds.segment(state.areaName, baseName), listOf(startPlan, stub))
        // On failure `branch` stays null, so the user can simply try again.
        if (outcome !is Outcome.Ok) {
            _state.update { it.copy(message = "无法发起新建分支") }
            return
        }
        _state.update {
            it.copy(
                branch = BranchState(
                    branchFromSegmentId = segment.id,
                    junctionVertexIndex = idx,
                    junctionType = BranchingLogic.branchJunctionType(idx, draft.pointCount),
                    chainageM = BranchingLogic.chainageMAtPoint(draft.geometry, startPlan),
                    name = baseName,
                    snapNodeId = snapNodeId,
                    snapNote = snapNote,
                    draft = outcome.value,
                ),
                message = "新建分支「$baseName」：在画布点按落点，或拖动手柄延展",
            )
        }
    }

    /**
     * Returns silently when there is no open branch or no usable screen transform. Otherwise the
     * converted plan point is appended at the END endpoint.
     */
    fun extendBranchAtScreen(screenX: Double, screenY: Double) {
        val branch = _state.value.branch ?: return
        val transform = effectiveTransform() ?: return
        val point = screenToPlan(transform, screenX, screenY)
        applyBranchOutcome(branch.draft.extendEndpoint(EndpointRef.END, point), "该位置不能延展分支")
    }

    fun extendBranchManual(xText: String, yText: String) {
        val branch = _state.value.branch ?: return
        // Input is trimmed and must parse as a whole number. " 1200 " is accepted, while "12.5"
        // sets the integer-millimetre message.
        val x = xText.trim().toLongOrNull()
        val y = yText.trim().toLongOrNull()
        if (x == null || y == null) {
            _state.update { it.copy(message = "坐标须为整数毫米") }
            return
        }
        // The new point reuses the altitude of the current end point, because only x and y are
        // entered.
        val p = PlanPoint(x, y, branch.draft.endPoint().altMm)
        applyBranchOutcome(branch.draft.extendEndpoint(EndpointRef.END, p), "该位置不能延展分支")
    }

    /**
     * Undo and redo go through the same outcome handler as extension, with their own failure
     * message.
     */
    fun undoBranch() {
        val b = _state.value.branch ?: return
        applyBranchOutcome(b.draft.undo(), "无可撤销操作")
    }

    fun redoBranch() {
        val b = _state.value.branch ?: return
        applyBranchOutcome(b.draft.redo(), "无可重做操作")
    }

    fun cancelBranch() {
        if (_state.value.branch == null) return
        _state.update { it.copy(branch = null, message = "已取消新建分支") }
    }

    /**
     * Rejects geometry with fewer than two points or zero total length before any write is
     * launched.
     */
    fun submitBranch() {
        val state = _state.value
        val branch = state.branch ?: return
        val segment = state.segment ?: return
        val geometry = branch.draft.geometry
        if (geometry.size < 2) {
            _state.update { it.copy(message = "分支段点数不足，无法提交") }
            return
        }
        if (ModelingLogic.isZeroLength(geometry)) {
            _state.update { it.copy(message = "分支段长度为 0，无法提交") }
            return
        }
        // `branch` and `segment` come from the snapshot taken before launch, so later state
        // changes do not alter what is submitted.
        workScope.launch {
            val now = clock()
            // The new segment copies area, medium and diameter from the host. It has no end node
            // yet and starts at geometry version 1 with a survey source.
            val newSegment = PipelineSegment(
                id = branch.draft.segmentId,
                areaId = segment.areaId,
                name = branch.name,
                medium = segment.medium,
                startNodeId = branch.startNodeId,
                endNodeId = null,
                geometryJson = ModelingLogic.pointsToRows(geometry),
                diameterMm = segment.diameterMm,
                buriedDepthMm = segment.burialDepthMm,
                geometrySource = GeometrySource.SURVEY,
                geometryVersion = 1,
                createdAt = now,
                updatedAt = now,
            )
            val junction = SegmentJunction(
                id = idFactory(),
                areaId = segment.areaId,
                hostSegmentId = segment.id,
                chainageM = branch.chainageM,
                junctionType = branch.junctionType,
                branchStartNodeId = branch.startNodeId,
                branchSegmentId = newSegment.id,
                source = JunctionSource.MANUAL,
                createdAt = now,
                updatedAt = now,
            )
            // A thrown exception from the transaction goes to `onFailure`, which only sets a
            // message and leaves the branch open for another attempt.
            runCatching {
                transactionRunner.run {
                    bulkRepository.applyBranchingSubmission(
                        areaId = segment.areaId,
                        segment = newSegment,
                        junctionType = branch.junctionType.wireName,
                        chainageMm = BranchingLogic.chainageToMm(branch.chainageM),
                        hostSegmentId = segment.id,
                        junctionId = junction.id,
                        geometryJson = newSegment.geometryJson,
                        action = "branch",
                        intent = "create segment ${newSegment.name} (${junction.junctionType.wireName})",
                        commandId = idFactory(),
                        now = now,
                    )
                }
            }.onSuccess {
                val opt = SegmentOption(
                    id = newSegment.id,
                    name = newSegment.name,
                    medium = newSegment.medium,
                    lengthM = ModelingLogic.polylineLengthMm(geometry) / 1000.0,
                    selected = true,
                    false,
                )
                // The change list is reloaded for the host segment only after the write succeeds.
                val changes = loadChanges(segment.id)
                // The new option is merged into the current segment list and re-sorted, the
                // junction is appended, and closing the branch ends the workflow.
                _state.update {
                    it.copy(
                        segments = sortSegmentOptions(it.segments + opt),
                        changes = changes,
                        junctions = it.junctions + junction,
                        branch = null,
                        message = "已新建分支「${newSegment.name}」并挂接到「${segment.name}」",
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(message = "新建分支失败：${error.message ?: "未知错误"}") }
            }
        }
    }

}
