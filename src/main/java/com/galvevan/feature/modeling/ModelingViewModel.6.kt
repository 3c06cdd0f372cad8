/*
 * Holds the modeling screen's state in one MutableStateFlow and turns user actions into copies of
 * it. Sampling results, typed coordinates and nudges each produce a draft outcome that is handed
 * to applyDraftOutcome. Sampling runs in a fixed order: finalizeSampling stores an EndpointSample,
 * and then placeSample or clearSample consumes it. Attribute edits all pass through
 * updateAttributeForm, which checks the form against the stored segment and node. The RTK engine
 * is optional, and session calls are launched on workScope.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.device.SessionState
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.field.FixTier
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.AttributeEditLogic
import com.galvevan.core.domain.modeling.ModelingNudge
import com.galvevan.core.domain.modeling.NudgeAxis
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every action replaces the whole UiState through update with copy; no field is changed in place.
 */
class ModelingViewModel(
    /**
     * Optional RTK session engine. When null, starting or stopping a
     * session does nothing.
     */
    private val rtkSessionEngine: RtkSessionEngine? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(UiState())
    /**
     * Handle to the running sampling coroutine, kept so cancelSampling can cancel it; it is set to
     * null after a cancel.
     */
    private var samplingJob: Job? = null

    /** Stops a running sampling session and clears its sampling state. */
    fun cancelSampling() {
        // With no sampling in progress this returns early, so a stray cancel neither drops a
        // pending sample nor posts the cancel message.
        if (_state.value.sampling == null) return
        samplingJob?.cancel()
        samplingJob = null
        // Any earlier sample is dropped too, so a later placeSample has nothing to place.
        _state.update {
            it.copy(
                sampling = null,
                samplingAction = SamplingAction.RESET,
                sampled = null,
                message = "已取消采样",
            )
        }
    }

    /**
     * Averages the collected points into a sample, gate-checks it and records
     * the RTK quality on the draft. Without any collected point the sampling
     * ends with a waiting note for the channel.
     */
    private fun finalizeSampling(
        endpoint: Endpoint,
        action: SamplingAction,
        collected: List<PlanPoint>,
        tiers: List<FixTier>,
        session: SessionState,
    ) {
        // When averagePlan yields null, sampled is cleared and the message shows the session's
        // channel note instead of a sample.
        val point = ModelingLogic.averagePlan(collected)
        if (point == null) {
            _state.update {
                it.copy(
                    sampling = null,
                    samplingAction = SamplingAction.RESET,
                    sampled = null,
                    message = "等待 RTK：${channelNote(session)}",
                )
            }
            return
        }
        // The best tier over all collected fixes decides the gate, so whether the sample may be
        // placed rests on that single tier.
        val tier = ModelingLogic.bestTier(tiers)
        val sample = EndpointSample(
            endpoint = endpoint,
            point = point,
            tier = tier,
            gate = ModelingLogic.endpointGate(tier),
            action = action,
        )
        // Quality is recorded on the draft as read before the update; with no draft the previous
        // draft is kept. HDOP is widened to Double, and the calibration area is passed only while
        // calibration is active.
        val draft = _state.value.draft
        val newDraft = if (draft != null) draft.recordRtkQuality(
            tier.name,
            session.signal?.hdop?.toDouble(),
            session.signal?.satellitesUsed,
            if (session.calibration.active) session.calibration.areaId else null,
        ) else null
        // A passing gate clears the message. A refusing gate shows its message but still stores
        // the sample, and placeSample repeats that message.
        _state.update { prev ->
            prev.copy(
                sampling = null,
                draft = newDraft ?: prev.draft,
                samplingAction = SamplingAction.RESET,
                sampled = sample,
                message = if (sample.gate.canPlace) null else sample.gate.message,
            )
        }
    }

    /** Places the sample as the endpoint position. */
    fun placeSample() {
        val sample = _state.value.sampled ?: return
        // A refused sample stays stored, so clearSample is the way to drop it.
        if (!sample.gate.canPlace) {
            _state.update { it.copy(message = sample.gate.message) }
            return
        }
        // With no draft the sample is left untouched.
        val draft = _state.value.draft ?: return
        // EXTEND grows the draft from the sampled end. RESET passes only the sampled endpoint's
        // argument to resetEndpoints.
        val outcome = when (sample.action) {
            SamplingAction.EXTEND -> draft.extendEndpoint(
                sample.endpoint.toRef(),
                sample.point,
            )
            SamplingAction.RESET -> when (sample.endpoint) {
                Endpoint.START -> draft.resetEndpoints(start = sample.point)
                Endpoint.END -> draft.resetEndpoints(end = sample.point)
            }
        }
        // The sample is cleared after applyDraftOutcome runs, whatever the outcome.
        applyDraftOutcome(outcome, "落点失败")
        _state.update { it.copy(sampled = null) }
    }

    /** Discards the sample without placing it. */
    fun clearSample() {
        _state.update { it.copy(sampled = null) }
    }

    /**
     * Places an endpoint at typed plan coordinates (mm). The altitude stays
     * the draft's current value for that endpoint.
     */
    fun applyManual(endpoint: Endpoint, xText: String, yText: String) {
        val draft = _state.value.draft ?: return
        // Both texts must parse as whole millimetres after trimming. For example, " 1200 " gives
        // 1200, while "12.5" gives null and leads to the integer-millimetre message.
        val x = xText.trim().toLongOrNull()
        val y = yText.trim().toLongOrNull()
        if (x != null && y != null) {
            val altMm = when (endpoint) {
                Endpoint.START -> draft.startPoint().altMm
                Endpoint.END -> draft.endPoint().altMm
            }
            val point = PlanPoint(x, y, altMm)
            val outcome = when (endpoint) {
                Endpoint.START -> draft.resetEndpoints(start = point)
                Endpoint.END -> draft.resetEndpoints(end = point)
            }
            // endpointMoved is set before applyDraftOutcome runs and does not depend on its
            // result.
            _state.update { it.copy(endpointMoved = true) }
            applyDraftOutcome(outcome, "手动坐标落点失败")
            return
        }
        _state.update { it.copy(message = "坐标须为整数毫米") }
    }

    fun nudgeEndpoint(endpoint: Endpoint, axis: NudgeAxis, deltaMm: Long) {
        val draft = _state.value.draft ?: return
        // START maps to index 0 and END to the last index. A 5-point draft nudges index 4 for END.
        nudgeAt(if (endpoint == Endpoint.START) 0 else draft.pointCount - 1, axis, deltaMm)
    }

    fun nudgeSelected(axis: NudgeAxis, deltaMm: Long) {
        val selectedIndex = _state.value.selectedIndex
        val pointCount = _state.value.draft?.pointCount ?: 0
        // A selection counts only when canNudge accepts it for the current point count. With no
        // draft the count is 0.
        if (selectedIndex != null && ModelingNudge.canNudge(selectedIndex, pointCount)) {
            nudgeAt(selectedIndex, axis, deltaMm)
            return
        }
        _state.update {
            it.copy(message = "请先选中要微调的点，或在端点页签拨动起/终点")
        }
    }

    private fun nudgeAt(index: Int, axis: NudgeAxis, deltaMm: Long) {
        val draft = _state.value.draft ?: return
        // Out-of-range indices are ignored without a message. For example, END on an empty draft
        // yields index -1.
        if (index >= 0 && index < draft.pointCount) {
            // Moving the first or last point sets endpointMoved, as manual entry does.
            if (ModelingNudge.isEndpoint(index, draft.pointCount)) {
                _state.update { it.copy(endpointMoved = true) }
            }
            applyDraftOutcome(ModelingNudge.applyToDraft(draft, index, axis, deltaMm), "该手柄不可微调")
        }
    }

    fun startSession() {
        val engine = rtkSessionEngine ?: return
        // The launched job is not kept, so nothing here cancels or awaits start or stop.
        workScope.launch {
            engine.start()
        }
    }

    fun stopSession() {
        val engine = rtkSessionEngine ?: return
        workScope.launch {
            engine.stop()
        }
    }

    /**
     * START is chosen when a start node is linked; otherwise END is chosen, even when no end node
     * is linked.
     */
    private fun defaultEditingEndpoint(segment: PipelineSegment): Endpoint =
        if (segment.startNodeId != null) Endpoint.START else Endpoint.END

    private fun buildAttributeForm(
        segment: PipelineSegment,
        nodes: List<PipelineNode>,
        editingEndpoint: Endpoint = defaultEditingEndpoint(segment),
    ): AttributeFormState {
        // The form is filled from the segment's stored values, with nulls shown as empty text. It
        // then passes through recomputeAttribute, so issues and dirty are set from the first
        // render.
        val node = editingNodeOf(editingEndpoint, segment.startNodeId, segment.endNodeId, nodes)
        return recomputeAttribute(
            AttributeFormState(
                medium = segment.medium,
                diameterText = segment.diameterMm?.toString() ?: "",
                depthText = segment.burialDepthMm?.toString() ?: "",
                startNodeId = segment.startNodeId,
                endNodeId = segment.endNodeId,
                editingEndpoint = editingEndpoint,
                nodeNameText = node?.name ?: "",
                nodeElevationText = node?.elevationMm?.toString() ?: "",
            ),
            segment,
            node,
        )
    }

    /** The node linked at [endpoint], or null when none is linked or found. */
    private fun editingNodeOf(
        endpoint: Endpoint,
        startNodeId: String?,
        endNodeId: String?,
        nodes: List<PipelineNode>,
    ): PipelineNode? {
        val nodeId = if (endpoint == Endpoint.START) startNodeId else endNodeId
        return if (nodeId != null) nodes.firstOrNull { it.id == nodeId } else null
    }

    /**
     * Re-validates the form and marks it dirty when it differs from the
     * stored segment or its edited node.
     */
    private fun recomputeAttribute(
        form: AttributeFormState,
        segment: PipelineSegment,
        node: PipelineNode?,
    ): AttributeFormState {
        // Node fields are validated only when a node is being edited, so an unlinked endpoint adds
        // no node issues.
        val issues = buildList {
            addAll(
                AttributeEditLogic.validateSegmentInput(form.medium, form.diameterText, form.depthText).issues,
            )
            if (node != null) {
                addAll(AttributeEditLogic.validateNodeInput(form.nodeNameText, form.nodeElevationText).issues)
            }
        }
        // Text is compared after trimming, so diameter text " 200 " against a stored 200 is not
        // dirty. Node fields count only when a node is found.
        val dirty = form.medium != segment.medium ||
            form.diameterText.trim() != (segment.diameterMm?.toString() ?: "") ||
            form.depthText.trim() != (segment.burialDepthMm?.toString() ?: "") ||
            (node != null &&
                (form.nodeNameText.trim() != node.name ||
                    form.nodeElevationText.trim() != (node.elevationMm?.toString() ?: "")))
        return form.copy(issues = issues, dirty = dirty)
    }

    /**
     * Resolves the node again from the form's own ids and editing endpoint, so a changed endpoint
     * or link is followed.
     */
    private fun attributeNode(form: AttributeFormState, nodes: List<PipelineNode>): PipelineNode? =
        editingNodeOf(form.editingEndpoint, form.startNodeId, form.endNodeId, nodes)

    private fun updateAttributeForm(transform: (AttributeFormState) -> AttributeFormState) {
        val current = _state.value
        // Does nothing unless both a form and a segment exist. The transform and the node lookup
        // use a snapshot read before update.
        val attribute = current.attribute ?: return
        val segment = current.segment ?: return
        val next = transform(attribute)
        _state.update {
            it.copy(attribute = recomputeAttribute(next, segment, attributeNode(next, current.nodes)))
        }
    }

    /**
     * Each field change goes through updateAttributeForm, so validation and dirty tracking follow
     * every keystroke.
     */
    fun onAttributeMediumChange(medium: Medium) {
        updateAttributeForm { it.copy(medium = medium) }
    }

    fun onAttributeDiameterChange(text: String) {
        updateAttributeForm { it.copy(diameterText = text) }
    }

    fun onAttributeDepthChange(text: String) {
        updateAttributeForm { it.copy(depthText = text) }
    }

    fun onAttributeNameChange(text: String) {
        updateAttributeForm { it.copy(nodeNameText = text) }
    }

    fun onAttributeElevationChange(text: String) {
        updateAttributeForm { it.copy(nodeElevationText = text) }
    }

    fun onAttributeNodeSelect(endpoint: Endpoint, nodeId: String?) {
        // The chosen id may be null, and it is passed on unchanged with the endpoint.
        linkEndpointNode(endpoint, nodeId)
    }
}
