/*
 * Holds the modeling screen's UI state in one state flow and drives endpoint edits for the
 * selected segment. createEndpointNode reads the segment and draft from that state, then in a
 * coroutine inserts a node, relinks one end of the segment and logs a change record. Only when all
 * three succeed does it write the new segment, node list, change rows and a rebuilt attribute form
 * back to state. resetAttributeForm rebuilds the form from the segment and nodes already in state
 * and keeps the endpoint being edited.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.ChangeLogRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.exchange.EntityIds
import com.galvevan.core.domain.modeling.EndpointLinkPayload
import com.galvevan.core.domain.modeling.defaultNodeName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ModelingViewModel(
    private val areaRepository: AreaRepository,
    private val pipelineRepository: PipelineRepository,
    private val changeLogRepository: ChangeLogRepository,
    private val clock: () -> Long,
    private val idFactory: () -> String,
    private val scope: CoroutineScope,
) : ViewModel() {
    /**
     * _state is the only mutable state, and every write goes through update, so each change is
     * applied to the latest value.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * 在草图端点处新建一个管点，并把它关联为当前管段的起点或终点，同时写入一条端点变更记录。
     * 插入节点后若管段已不存在，则以失败消息结束。
     */
    fun createEndpointNode(endpoint: Endpoint) {
        val s = _state.value
        // With no selected segment or no draft there is no point to place, so the call returns
        // without launching work or setting a message.
        val segment = s.segment ?: return
        val draft = s.draft ?: return
        val point = if (endpoint == Endpoint.START) draft.startPoint() else draft.endPoint()
        workScope.launch {
            val now = clock()
            // A failed area lookup or an empty list gives an empty string instead of aborting.
            // This value only feeds the name and the id, while the node's areaId comes from the
            // segment.
            val areaId = runCatching { areaRepository.list().firstOrNull()?.name }.getOrNull().orEmpty()
            // Names of nodes already in state are passed so the default name can avoid them.
            val name = defaultNodeName(NodeKind.END, areaId, s.nodes.map { it.name }.toSet())
            // An altitude of exactly 0 is stored as null.
            val node = PipelineNode(
                id = EntityIds.node(areaId, name),
                areaId = segment.areaId,
                name = name,
                kind = NodeKind.END,
                x = point.xMm,
                y = point.yMm,
                alt = point.altMm.takeIf { it != 0L }?.toInt(),
                projEndStation = null,
                updatedAt = now,
            )
            // Only the chosen end is replaced. For example, START on segment A→B gives new→B.
            val newStart = if (endpoint == Endpoint.START) node.id else segment.startNodeId
            val newEnd = if (endpoint == Endpoint.END) node.id else segment.endNodeId
            // The old and new endpoint pairs are snapshotted for the before and after payloads of
            // the change record.
            val fields = EndpointLinkPayload.snapshot(segment.startNodeId, segment.endNodeId)
            val newFields = EndpointLinkPayload.snapshot(newStart, newEnd)

            // The steps run in order. Any exception, including the check below, goes to onFailure,
            // and a node already inserted is not removed here.
            val result = runCatching {
                pipelineRepository.insertNode(node)
                val updated = pipelineRepository.updateSegmentEndpoints(segment.id, newStart, newEnd, now)
                // check throws IllegalStateException when the repository reports that no segment
                // was updated.
                check(updated) { "管段不存在：${segment.id}" }
                changeLogRepository.insert(
                    GeometryChangeRecord(
                        id = idFactory(),
                        areaId = segment.areaId,
                        segmentId = segment.id,
                        operation = GeometryOperation.SET_SEGMENT_ENDPOINTS,
                        beforeJson = EndpointLinkPayload.beforePayload(segment.id, fields),
                        afterJson = EndpointLinkPayload.builder(segment.id, fields, newFields),
                        createdAt = now,
                        source = "LOCAL",
                    ),
                )
                // The segment put into state is a local copy with the new ends and timestamp, not
                // re-read from the repository.
                node to segment.copy(startNodeId = newStart, endNodeId = newEnd, updatedAt = now)
            }
            result.fold(
                onSuccess = { (createdNode, updatedSegment) ->
                    val changes = loadChanges(segment.id)
                    _state.update { current ->
                        val nodes = current.nodes.filter { it.id != createdNode.id } + createdNode
                        current.copy(
                            segment = updatedSegment,
                            nodes = nodes,
                            changeRows = changes,
                            attribute = buildAttributeForm(updatedSegment, nodes, endpoint),
                            message = "已新建管点「${createdNode.name}」并关联${endpointLabel(endpoint)}",
                        )
                    }
                },
                onFailure = { e ->
                    _state.update { it.copy(message = "新建管点失败：${e.message ?: "未知错误"}") }
                },
            )
        }
    }

    private fun endpointLabel(endpoint: Endpoint): String =
        if (endpoint == Endpoint.START) "起点" else "终点"

    /**
     * Discards edits by rebuilding the form, and does nothing when no segment or no form is open.
     */
    fun resetAttributeForm() {
        val s = _state.value
        val segment = s.segment ?: return
        val attribute = s.attribute ?: return
        _state.update { current ->
            current.copy(attribute = buildAttributeForm(segment, s.nodes, attribute.editingEndpoint))
        }
    }
}
