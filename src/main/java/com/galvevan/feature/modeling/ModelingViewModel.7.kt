/*
 * Links one end of the loaded pipeline segment to a pipeline node, or unlinks it, and records the
 * change. The call first checks the request against the current UI state. It drops it if no
 * segment is loaded, reports an unknown node id, and only rebuilds the attribute form when nothing
 * would change. Otherwise a coroutine on workScope writes the new endpoints through
 * PipelineRepository and inserts a GeometryChangeRecord through ChangeLogRepository. It then
 * reloads the change list and publishes the updated segment, form, changes and message in one
 * state update.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import com.galvevan.core.domain.contract.ChangeLogRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.modeling.EndpointLinkPayload
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This excerpt is part 7 of a larger class. It holds the endpoint-linking logic
// for a pipeline segment and relies on these members declared elsewhere in the class:
//   companion object { val DEFAULT_SCENE_CAMERA: PreviewCamera }
//   private val workScope: CoroutineScope
//   private suspend fun loadChanges(segmentId: String): List<ChangeRow>
//   private fun buildAttributeForm(segment: PipelineSegment, nodes: List<PipelineNode>, editingEndpoint: Endpoint): AttributeFormState
//   private fun endpointLabel(endpoint: Endpoint): String
//   class UiState
//   val nodes: List<PipelineNode>
//   val message: String?
//   val segment: PipelineSegment?
//   fun getNodes(): List<PipelineNode>
//   fun getMessage(): String?
class ModelingViewModel(
    private val pipelineRepository: PipelineRepository,
    private val changeLogRepository: ChangeLogRepository,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
    private val scope: CoroutineScope? = null,
) : ViewModel() {
    // Every change to the screen goes through this single flow; state exposes it read-only, so
    // callers cannot write to it.
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Endpoint ↔ node linking. `null` unlinks; a non-null id must be one of the loaded nodes.
     * `START` / `END` are translated to the segment fields (not the label). Writes back via
     * `updateSegmentEndpoints` and records a `SET_SEGMENT_ENDPOINTS` record (LOCAL) in the same refresh.
     */
    fun linkEndpointNode(endpoint: Endpoint, nodeId: String?) {
        val current = _state.value
        val segment = current.segment ?: return // no loaded segment — no-op
        // A null nodeId skips this check, so unlinking is always allowed; a non-null id must match
        // a loaded node, or only a message is set.
        if (nodeId != null && current.nodes.none { it.id == nodeId }) {
            _state.update { it.copy(message = "未找到管点 $nodeId") }
            return
        }
        // Only the chosen endpoint takes nodeId, and the other keeps its value. For example, with
        // START, "N2" and a segment running N1→N3, the result is N2→N3.
        val nextStart = if (endpoint == Endpoint.START) nodeId else segment.startNodeId
        val nextEnd = if (endpoint == Endpoint.END) nodeId else segment.endNodeId
        // Covers re-linking the same node and unlinking an endpoint that is already null.
        if (nextStart == segment.startNodeId && nextEnd == segment.endNodeId) {
            // Already linked to this node — refresh the attribute form only, no write-back.
            _state.update { s -> s.copy(attributeForm = buildAttributeForm(segment, s.nodes, endpoint)) }
            return
        }

        // These values are copied before launching, so the coroutine uses the segment as it was at
        // the time of the call, even if the state changes later.
        val areaId = segment.areaId
        val segmentId = segment.id
        val startBefore = segment.startNodeId
        val endBefore = segment.endNodeId
        workScope.launch {
            // The same timestamp goes to the repository update, to createdAtMillis and to the
            // segment's updatedAt.
            val now = clock()
            val before = EndpointLinkPayload.snapshot(startBefore, endBefore)
            val after = EndpointLinkPayload.snapshot(nextStart, nextEnd)
            val writeResult =
                runCatching {
                    val wrote = pipelineRepository.updateSegmentEndpoints(segmentId, nextStart, nextEnd, now)
                    // A false result throws inside runCatching, so no change record is inserted
                    // for a segment the repository did not update.
                    if (!wrote) error("管段不存在：$segmentId")
                    changeLogRepository.insert(
                        GeometryChangeRecord(
                            id = idFactory(),
                            areaId = areaId,
                            entityId = segmentId,
                            operation = GeometryOperation.SET_SEGMENT_ENDPOINTS,
                            beforePayload = EndpointLinkPayload.beforePayload(segmentId, before),
                            afterPayload = EndpointLinkPayload.builder(segmentId, before, after),
                            exportState = null,
                            createdAtMillis = now,
                            origin = "LOCAL",
                        ),
                    )
                    // The new segment is built in memory from the written values rather than read
                    // back from the repository.
                    segment.copy(startNodeId = nextStart, endNodeId = nextEnd, updatedAt = now)
                }
            // On any failure this sets an error message and returns from launch, leaving segment,
            // form and changes in state untouched.
            val updated =
                writeResult.getOrElse { throwable ->
                    _state.update { it.copy(message = "管点关联写回失败：${throwable.message ?: "未知错误"}") }
                    return@launch
                }
            // Reloaded after the insert, so the list includes the record just written.
            val changes = loadChanges(segmentId)
            // Reads nodes from the latest state inside the update rather than from the snapshot
            // taken at the start.
            _state.update {
                it.copy(
                    segment = updated,
                    attributeForm = buildAttributeForm(updated, it.nodes, endpoint),
                    changes = changes,
                    message = "已更新${endpointLabel(endpoint)}管点关联",
                )
            }
        }
    }
}
