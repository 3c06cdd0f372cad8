/*
 * Runs a self-check on creation and again on request, collecting probe items on the IO dispatcher
 * and publishing the result through one state flow. Each run sets running first, and the launched
 * coroutine clears it along with the new report; the copy and clear calls change only the message.
 */
package com.galvevan.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 自检状态：经 [SelfCheckProbes] 收集检查项并生成 [SelfCheckReport]；
 * 时钟、IO 派发器与协程作用域均可注入，未注入作用域时使用 viewModelScope。
 */
class SelfCheckViewModel(
    private val probes: SelfCheckProbes,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope? = null,
) : ViewModel() {

    data class UiState(
        val running: Boolean = false,
        val report: SelfCheckReport? = null,
        val message: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // An injected scope wins; otherwise the work follows viewModelScope.
    private val workScope get() = scope ?: viewModelScope

    init {
        runChecks()
    }

    fun runChecks() {
        // While a run is in flight, repeat calls return without launching another.
        if (_state.value.running) return
        _state.update { it.copy(running = true, message = null) }
        workScope.launch {
            // 探针失败时以空检查项列表生成报告
            val items = runCatching { withContext(ioDispatcher) { probes.collect() } }
                .getOrElse { emptyList() }
            // The timestamp is taken after collection ends, so it records when the report was
            // built.
            val report = SelfCheckReport(probes.appVersion, now(), items)
            _state.update { it.copy(running = false, report = report) }
        }
    }

    // Null until the first run finishes; during a rerun the previous report is still rendered.
    fun diagnosticText(): String? = _state.value.report?.let { DiagnosticSummary.render(it) }

    fun markCopied() {
        _state.update { it.copy(message = "诊断摘要已复制到剪贴板") }
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }
}
