/*
 * Holds the pipeline catalogue's state: the first area's name with its segments and nodes, a
 * loading flag and the last operation message. When the store is empty, onImport reads the bundled
 * demo exchange and hands it to the import use case, then lists again.
 */
package com.galvevan.feature.pipeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.usecase.ImportPipelineExchangeUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 管线目录：片区的管段与管点，空库时可导入内置演示数据。 */
class PipelineViewModel(
    private val areaRepository: AreaRepository,
    private val pipelineRepository: PipelineRepository,
    private val importPipelineUseCase: ImportPipelineExchangeUseCase,
    private val loadDemoPipelineJson: suspend () -> String,
) : ViewModel() {

    /**
     * loading starts true because init launches a load right away, so the first frame shows the
     * loading state.
     */
    data class UiState(
        val loading: Boolean = true,
        /** 当前片区名；null = 库中无片区。 */
        val areaName: String? = null,
        val segments: List<PipelineSegment> = emptyList(),
        val nodes: List<PipelineNode> = emptyList(),
        val lastMessage: String? = null,
    )

    /**
     * Only this class writes the mutable flow; the UI gets a read-only StateFlow view of it.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        onRefresh()
    }

    fun onRefresh() {
        viewModelScope.launch { load() }
    }

    /** 导入内置 pipeline-exchange-v1 演示数据，成功后重新列出。 */
    fun onImport() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // If reading the bundled text throws, loading is cleared, the error becomes the
            // message, and the coroutine returns without importing or relisting.
            val text = runCatching { loadDemoPipelineJson() }.getOrElse { e ->
                _state.update { it.copy(loading = false, lastMessage = "读取内置演示数据失败：${e.message}") }
                return@launch
            }
            // A failure shows its reason code, with the detail appended in parentheses only when
            // it is not null.
            val message = when (val r = importPipelineUseCase.import(text)) {
                is Outcome.Ok -> "导入完成：${r.value.nodeCount} 个管点、${r.value.segmentCount} 段管线"
                is Outcome.Failure -> "导入失败：${r.reason.code}" + (r.reason.detail?.let { "（$it）" }.orEmpty())
            }
            // The message is set before load(), which never touches lastMessage on success, so the
            // import result stays visible after the relist.
            _state.update { it.copy(lastMessage = message) }
            load()
        }
    }

    private suspend fun load() {
        // Each failure branch below clears loading and sets a message but keeps the previous area
        // name and lists.
        _state.update { it.copy(loading = true) }
        val area = runCatching { areaRepository.list() }.getOrElse { e ->
            _state.update { it.copy(loading = false, lastMessage = "读取片区失败：${e.message}") }
            return
        }.firstOrNull()
        if (area == null) {
            // With no area, the name and both lists are cleared, while lastMessage is left as it
            // was.
            _state.update { it.copy(loading = false, areaName = null, segments = emptyList(), nodes = emptyList()) }
            return
        }
        val segments = runCatching { pipelineRepository.segmentsOf(area.id) }.getOrElse { e ->
            _state.update { it.copy(loading = false, lastMessage = "读取管段失败：${e.message}") }
            return
        }
        // Nodes are read only after segments succeed, so a segment failure never queries nodes.
        val nodes = runCatching { pipelineRepository.nodesOf(area.id) }.getOrElse { e ->
            _state.update { it.copy(loading = false, lastMessage = "读取管点失败：${e.message}") }
            return
        }
        _state.update { it.copy(loading = false, areaName = area.name, segments = segments, nodes = nodes) }
    }
}
