/*
 * Keeps the modeling screen's UI state and saves edits to a segment's attributes and, when one is
 * selected, those of one endpoint node. saveAttributes checks the form at once, then on the work
 * scope writes only the values that changed to PipelineRepository. Each write is logged as a
 * change record through ChangeLogRepository. Afterwards it reloads the segment's history and
 * publishes the saved entities and a rebuilt form. All changes to the state go through the single
 * _state flow.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import com.galvevan.core.domain.contract.ChangeLogRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.modeling.AttributeChangePayload
import com.galvevan.core.domain.modeling.AttributeEditLogic
import com.galvevan.core.domain.modeling.ModelingValidator
import com.galvevan.core.domain.preview.PreviewCamera
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ModelingViewModel(
    private val pipelineRepository: PipelineRepository,
    private val changeLogRepository: ChangeLogRepository,
    private val clock: () -> Long,
    private val idFactory: () -> String,
    private val scope: CoroutineScope,
) : ViewModel() {
    /**
     * Every change uses update on this flow, and state exposes it read-only to observers.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Returns with no message when no attribute form or no segment is loaded.
     */
    fun saveAttributes() {
        val s = _state.value
        val form = s.attribute ?: return
        val segment = s.segment ?: return
        // The node fields are checked only when attributeNode finds a node for this form. Their
        // issues are joined to the segment issues, so one blocking issue from either stops the
        // whole save.
        val node = attributeNode(form, s.nodes)
        val validation = AttributeEditLogic.validateSegmentInput(
            medium = form.medium,
            diameterText = form.diameterText,
            depthText = form.depthText,
        )
        val nodeValidation = if (node != null)
            AttributeEditLogic.validateNodeInput(form.nodeNameText, form.nodeElevationText)
        else null
        val issues = validation.issues + (nodeValidation?.issues ?: emptyList())
        if (ModelingValidator.hasError(issues)) {
            // The merged issues are stored on the form so the screen can show them, and nothing is
            // written.
            _state.update {
                it.copy(
                    message = "属性校验未通过：存在阻断项",
                    attribute = form.copy(issues = issues),
                )
            }
            return
        }
        // A null attributes result ends the save here with no message, even though no blocking
        // issue was found.
        val segAttrs = validation.attributes ?: return
        val nodeAttrs = nodeValidation?.attributes
        // The coroutine works from the captured s, form, segment and node, not from the state at
        // the time it runs.
        getWorkScope().launch {
            // One timestamp is shared by the updated entities and by both change records.
            val now = clock()
            runCatching {
                // 构建 Pair<第一步 segment 快照, 第二步 nodes 快照>，供 onSuccess 绑定消费
                val segPair: Pair<PipelineSegment, List<PipelineNode>> = run {
                    val segBefore = AttributeEditLogic.segmentAttributesOf(segment)
                    // An unchanged segment skips both the upsert and its log entry, so saving an
                    // untouched form writes nothing.
                    val savedSeg = if (AttributeEditLogic.segmentChanged(segBefore, segAttrs)) {
                        val updated = AttributeEditLogic.applySegment(segment, segAttrs, now)
                        pipelineRepository.upsertSegmentAttributes(updated)
                        insertAttributeChange(
                            segment.areaId, segment.id, "segment", segment.id,
                            AttributeChangePayload.segmentSnapshot(segBefore),
                            AttributeChangePayload.segmentSnapshot(segAttrs), now,
                        )
                        updated
                    } else {
                        segment
                    }
                    // The node list starts as the captured snapshot. Only the edited node is
                    // swapped in, matched by id.
                    var curNodes = s.nodes
                    if (node != null && nodeAttrs != null) {
                        val nodeBefore = AttributeEditLogic.nodeAttributesOf(node)
                        if (AttributeEditLogic.nodeChanged(nodeBefore, nodeAttrs)) {
                            val updatedNode = AttributeEditLogic.applyNode(node, nodeAttrs, now)
                            pipelineRepository.upsertNodeAttributes(updatedNode)
                            curNodes = s.nodes.map { if (it.id == updatedNode.id) updatedNode else it }
                            insertAttributeChange(
                                node.areaId, node.id, "node", node.id,
                                AttributeChangePayload.nodeSnapshot(nodeBefore),
                                AttributeChangePayload.nodeSnapshot(nodeAttrs), now,
                            )
                        }
                    }
                    savedSeg to curNodes
                }
                segPair
            }.onSuccess { (savedSegment, savedNodes) ->
                val history = loadChanges(segment.id)
                // The form is rebuilt from the saved values and keeps the endpoint that was being
                // edited.
                val newAttr = buildAttributeForm(savedSegment, savedNodes, form.editingEndpoint)
                _state.update {
                    it.copy(
                        segment = savedSegment,
                        nodes = savedNodes,
                        attribute = newAttr,
                        history = history,
                        message = "属性已保存",
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(message = "属性保存失败：${error.message ?: "未知错误"}") }
            }
        }
    }

    /**
     * Builds one SET_ATTRIBUTES record with a fresh id, stored as LOCAL with no remote id. The
     * before payload uses only the before snapshot, while the after payload is built from both
     * snapshots.
     */
    private suspend fun insertAttributeChange(
        areaId: String, recordId: String,
        target: String, targetId: String,
        before: AttributeChangePayload.AttributeSnapshot,
        after: AttributeChangePayload.AttributeSnapshot,
        now: Long,
    ) {
        changeLogRepository.insert(
            GeometryChangeRecord(
                id = idFactory(), areaId = areaId, recordId = recordId,
                operation = GeometryOperation.SET_ATTRIBUTES,
                beforePayload = AttributeChangePayload.beforePayload(target, targetId, before),
                afterPayload = AttributeChangePayload.builder(target, targetId, before, after),
                remoteId = null,
                createdAtEpochMillis = now, syncStatus = "LOCAL",
            ),
        )
    }

    companion object {
        // 默认场景相机：俯视中心（北朝上）、视距 320px
        val DEFAULT_SCENE_CAMERA = PreviewCamera(
            centerCanvasX = PreviewProjection.SCENE_ORIGIN_X,
            centerCanvasY = PreviewProjection.SCENE_ORIGIN_Y,
            headingDegrees = 0f,
            distancePixels = 320f,
        )
    }
}
